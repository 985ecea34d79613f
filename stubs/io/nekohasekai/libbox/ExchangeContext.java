// Stand-in for libbox's ExchangeContext: receives the answer of a local DNS lookup.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    public String result;
    public int errorCode;

    // Addresses, one a line.
    public void success(String result) {
        this.result = result;
    }

    public void errorCode(int code) {
        this.errorCode = code;
    }
}
