// Stand-in for datatransport's CCT HTTP response: status code, redirect URL and the server's next-request wait.
package g4;

import java.net.URL;

public final class d_2 {
    public final int status;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public d_2(int status, URL redirect, long nextRequestWaitMillis) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
