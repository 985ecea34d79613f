package app.vpn;

import com.renrara.app.MainActivity;

public final class ProgressNotifier implements Runnable {
	public final int mode;
	public final MainActivity activity;
	public final e6.p_2 progress;
	public final long total;

	public ProgressNotifier(MainActivity activity, e6.p_2 progress, long total, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.progress = progress;
		this.total = total;
	}

	@Override
	public void run() {
		// Both branches send the same received/total map, so mode does not change the output.
		switch (mode) {
			case 0 -> {
				messaging.EventOutput sink = activity.eventSink;
				// received is read when the task runs, not when it was posted; with no sink the
				// update is dropped.
				if (sink != null) sink.success(t5.r_2.I(new s5.c_2[] { new s5.c_2("received", progress.i), new s5.c_2("total", total) }));
			}
			default -> {
				messaging.EventOutput sink = activity.eventSink;
				if (sink != null) sink.success(t5.r_2.I(new s5.c_2[] { new s5.c_2("received", progress.i), new s5.c_2("total", total) }));
			}
		}
	}
}
