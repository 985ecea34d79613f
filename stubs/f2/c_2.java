// Stand-in for Google Play services' Api.ClientKey: identifies an API's client.
package f2;

public final class c_2 {
}
