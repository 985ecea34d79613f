// Stand-in for Dagger's Factory: creates or returns a value.
package inject;

public interface ValueFactory {
    Object get();
}
