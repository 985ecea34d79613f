// Stand-in for Flutter's BasicMessageChannel.Reply.
package g5;

public interface c_2 {
    void a(Object reply);
}
