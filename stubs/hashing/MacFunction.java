// Stand-in for Tink's PRF/MAC function: the MAC of data truncated to tagSize bytes.
package hashing;

public interface MacFunction {
    byte[] compute(byte[] data, int tagSize);
}
