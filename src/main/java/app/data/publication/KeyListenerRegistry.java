/*
 * Static registry that passes a changed key to the listeners registered for that key, then to
 * every global listener.
 */
package app.data.publication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyListenerRegistry {

	public interface KeyListener {
		void onKeyChanged(String key);
	}

	public static Map<String, Set<KeyListener>> listenersByKey =
			new HashMap<String, Set<KeyListener>>();
	public static Set<KeyListener> globalListeners =
			new HashSet<KeyListener>();

	public static void notifyKey(String key) {
		// A key with no registered set yields null, and the code goes straight to the global
		// listeners.
		Set<KeyListener> listeners = listenersByKey.get(key);
		if (listeners != null) {
			for (KeyListener listener : listeners) {
				listener.onKeyChanged(key);
			}
		}
		for (KeyListener listener : globalListeners) {
			listener.onKeyChanged(key);
		}
	}
}
