// Stand-in for Google Play services' GoogleApi.Settings.
package f2;

public class h_2 {
}
