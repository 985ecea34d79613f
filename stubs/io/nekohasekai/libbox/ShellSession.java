// Stand-in for libbox's ShellSession: a platform shell session.
package io.nekohasekai.libbox;

public final class ShellSession {
}
