// Stand-in for Firebase's ComponentFactory: creates a component from the container.
package y1;

public interface b_2 {
    Object c(h2.c_2 container);
}
