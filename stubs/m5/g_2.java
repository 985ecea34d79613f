// Stand-in for the Flutter plugin object passed to NativeChannelHandler(m5.g_2, result) (only the type is used).
package m5;

public final class g_2 {
}
