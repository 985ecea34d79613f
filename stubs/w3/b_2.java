// Stand-in for Firebase encoders' EncodingException: a value has no encoder.
package w3;

public final class b_2 extends RuntimeException {
    public b_2(String message) {
        super(message);
    }
}
