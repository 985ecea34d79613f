// Stand-in for libbox's PlatformUser: a platform user account.
package io.nekohasekai.libbox;

public final class PlatformUser {
}
