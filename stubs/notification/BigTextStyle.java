// Stand-in for androidx NotificationCompat.BigTextStyle: the big text.
package notification;

public final class BigTextStyle {
    public CharSequence bigText;
}
