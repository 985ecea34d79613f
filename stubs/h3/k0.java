// Stand-in for Kotlin's NoWhenBranchMatchedException under the minified name that the premium check throws.
package h3;

import kotlin.NoWhenBranchMatchedException;

public final class k0 extends NoWhenBranchMatchedException {
}
