// Stand-in for Tink's Mac primitive: computes the tag of some data.
package primitives;

public interface TagComputer {
    byte[] compute(byte[] data);
}
