package app.vpn;

/**
 * Passes "ready" or "missing" to the callback according to the flag.
 */
public final class ReadyStatusTask implements Runnable {
	public final f5.j_2 callback;
	public final boolean ready;

	public ReadyStatusTask(f5.j_2 callback, boolean ready) {
		this.callback = callback;
		this.ready = ready;
	}

	@Override
	public void run() { callback.c(ready ? "ready" : "missing"); }
}
