// Stand-in for Google Play services' ClientSettings (passed through, never read).
package h2;

public class c_2 {
}
