/*
 * Answers a pending call with "ready" when the flag is true and "missing" otherwise, on whatever
 * thread runs the task.
 */
package app.vpn;

public final class ReadyStatusTask implements Runnable {
	public final results.CallResult callback;
	public final boolean ready;

	public ReadyStatusTask(results.CallResult callback, boolean ready) {
		this.callback = callback;
		this.ready = ready;
	}

	@Override
	public void run() { callback.success(ready ? "ready" : "missing"); }
}
