// Stand-in for androidx.lifecycle's Observer: told each new value.
package androidx.lifecycle;

public interface e0_2 {
    void q(Object value);
}
