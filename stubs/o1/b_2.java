// Stand-in for datatransport's CCT backend: its JSON encoder configuration holder (a) and read timeout in ms (g).
package o1;

public final class b_2 {
    public final crypto.hmac.ConfigurableHolder a;
    public final int g;

    public b_2(crypto.hmac.ConfigurableHolder a, int g) {
        this.a = a;
        this.g = g;
    }
}
