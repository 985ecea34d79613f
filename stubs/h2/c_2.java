// Stand-in for Google Play services' ClientSettings / Firebase ComponentContainer (passed through, never read).
package h2;

public class c_2 {
}
