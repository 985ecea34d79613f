// Stand-in for an androidx owner class passed to EngineMonitorTask (only the type is used).
package k;

public final class m0_2 {
}
