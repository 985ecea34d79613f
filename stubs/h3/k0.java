// Stand-in for Kotlin's NoWhenBranchMatchedException.
package h3;

public final class k0 extends RuntimeException {
}
