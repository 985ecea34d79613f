// Stand-in for Google Play services' Feature (a named service feature a client may require).
package e2;

public final class c_2 {
}
