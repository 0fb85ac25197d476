// Stand-in for the room client library's task thread (obfuscated name b.a.a.c.a_2, a looper executor): a() starts
// its thread, b() stops it after the tasks already queued. The room client reports to its listeners on it.
package b.a.a.c;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class a_2 {
	private ExecutorService thread;

	public a_2() {
	}

	public synchronized void a() {
		if (thread != null) {
			return;
		}
		thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "room-client");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public synchronized void b() {
		if (thread != null) {
			thread.shutdown();
			thread = null;
		}
	}

	/** Runs the task on the thread; dropped when the thread isn't running. */
	public synchronized void execute(Runnable task) {
		if (thread == null) {
			return;
		}
		try {
			thread.execute(task);
		} catch (RejectedExecutionException e) {
			// stopped
		}
	}
}
