// Stand-in for libbox's Notification: a notification the engine asks the platform to show.
package io.nekohasekai.libbox;

public final class Notification {
}
