// Stand-in for Kotlin's Function0.
package d6;

public interface a_2 {
    Object invoke();
}
