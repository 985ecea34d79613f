// Stand-in for Google Play services' connection callbacks of a client.
package f2;

public interface j_2 {
}
