// Stand-in for javax.inject's Provider: supplies a value (here the application Context).
package providers;

public interface ValueSource {
    Object get();
}
