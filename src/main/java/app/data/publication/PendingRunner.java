package app.data.publication;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import a.o.b.b_2;

/** Keeps a set of pending items and a main-thread handler for flushing them.
 * The flush task runs each started item and flags the others as changed.
 */
public class PendingRunner {

	public Handler handler;
	public final Set<b_2> pending;
	/**
	 * Must run on the main looper through the handler. The set is a plain HashSet, so it must not
	 * change while the loop iterates over it.
	 */
	public Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			for (b_2 item : pending) {
				if (item.c_4) {
					item.d();
				} else {
					item.f = true;
				}
			}
		}
	};

	public PendingRunner() {
		this.handler = new Handler(Looper.getMainLooper());
		this.pending = new HashSet<b_2>();
	}
}
