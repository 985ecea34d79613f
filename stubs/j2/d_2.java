// Stand-in for Google Play services' merged client builders; kind 2 builds the cloud messaging client.
package j2;

public final class d_2 {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }
}
