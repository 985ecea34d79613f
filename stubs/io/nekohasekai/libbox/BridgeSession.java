// Stand-in for libbox's BridgeSession: a platform bridge session.
package io.nekohasekai.libbox;

public final class BridgeSession {
}
