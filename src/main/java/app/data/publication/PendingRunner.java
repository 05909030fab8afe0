package app.data.publication;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import androidx.loader.content.Loader;

/** Keeps a set of pending items and a main-thread handler for flushing them.
 * The flush task runs each started item and flags the others as changed.
 */
public class PendingRunner {

	public Handler handler;
	public final Set<Loader> pending;
	/**
	 * Must run on the main looper through the handler. The set is a plain HashSet, so it must not
	 * change while the loop iterates over it.
	 */
	public Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			for (Loader item : pending) {
				item.onContentChanged();
			}
		}
	};

	public PendingRunner() {
		this.handler = new Handler(Looper.getMainLooper());
		this.pending = new HashSet<Loader>();
	}
}
