// Stand-in for a merged holder used as datatransport's CCT HTTP request: URL (j), batch (k_3) and API key or null (l).
package androidx.lifecycle;

public final class c1_2 {
    public final Object j;
    public final Object k_3;
    public final Object l;

    public c1_2(Object j, Object k_3, Object l) {
        this.j = j;
        this.k_3 = k_3;
        this.l = l;
    }
}
