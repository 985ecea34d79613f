/*
 * Posts a progress event with received and total to the activity's event sink. received is read
 * from the shared LongRef when the task runs, so a task queued earlier still reports the latest
 * count. Both modes send the same map, and nothing is sent while eventSink is null.
 */
package app.vpn;

import com.renrara.app.MainActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class ProgressNotifier implements Runnable {
	public final int mode;
	public final MainActivity activity;
	/**
	 * Shared with the producer, which keeps updating element after this task is created.
	 */
	public final Ref.LongRef progress;
	public final long total;

	public ProgressNotifier(MainActivity activity, Ref.LongRef progress, long total, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.progress = progress;
		this.total = total;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0 -> {
				messaging.EventOutput sink = activity.eventSink;
				if (sink != null) sink.success(MapsKt.mapOf(new Pair[] { new Pair("received", progress.element), new Pair("total", total) }));
			}
			default -> {
				messaging.EventOutput sink = activity.eventSink;
				if (sink != null) sink.success(MapsKt.mapOf(new Pair[] { new Pair("received", progress.element), new Pair("total", total) }));
			}
		}
	}
}
