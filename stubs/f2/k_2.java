// Stand-in for Google Play services' connection-failed listener of a client.
package f2;

public interface k_2 {
}
