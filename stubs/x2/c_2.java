// Stand-in for Google Play services' OnCompleteListener: told when a task finishes.
package x2;

public interface c_2 {
    void h(h_2 task);
}
