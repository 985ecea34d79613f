// Stand-in for androidx NotificationCompat.BigTextStyle; b is the big text.
package s;

public final class j_2 {
    public CharSequence b;
}
