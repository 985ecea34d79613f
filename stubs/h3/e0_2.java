// Stand-in for Google Play services' Api descriptor: an API name with its client builder and client key.
package h3;

public final class e0_2 {
    public final String name;
    public final j2.d_2 clientBuilder;
    public final f2.c_2 clientKey;

    public e0_2(String name, j2.d_2 clientBuilder, f2.c_2 clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
