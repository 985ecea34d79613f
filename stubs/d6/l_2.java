// Stand-in for Kotlin's Continuation (resumeWith).
package d6;

public interface l_2 {
    void e(Object result);
}
