// Stand-in for Kotlin's Ref.LongRef: a mutable long shared with a lambda.
package e6;

public final class p_2 {
    public volatile long i;
}
