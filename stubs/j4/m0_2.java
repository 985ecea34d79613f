// Stand-in for a Firebase Messaging pending request whose completion source (b) is finished when its task ends.
package j4;

public final class m0_2 {
    public final x2.i_2 b;

    public m0_2(x2.i_2 b) {
        this.b = b;
    }
}
