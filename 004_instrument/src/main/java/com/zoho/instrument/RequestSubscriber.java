package com.zoho.instrument;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Development-time listeners that see every finished request and every SQL query. While one is
 * registered, calls keep their issue maps, dev call traces are collected and the full SQL text
 * is handed over.
 */
public class RequestSubscriber {

	/**
	 * Receives a finished Request or an sql.SQLObject.
	 */
	public interface Listener {
		void notify(Object data);
	}

	private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private static volatile boolean isListenerRegistered = false;
	private static Logger logger = Logger.getLogger(RequestSubscriber.class.getName());

	public static void register(Listener listener) {
		listeners.addIfAbsent(listener);
		isListenerRegistered = true;
	}

	public static void unregister(Listener listener) {
		listeners.remove(listener);
		isListenerRegistered = !listeners.isEmpty();
	}

	public static boolean getISListenerRegistered() {
		return isListenerRegistered;
	}

	/**
	 * Runs on request threads, so a failing listener is logged and never reaches the caller.
	 */
	public static void notifyListeners(Object data) {
		if (!isListenerRegistered) {
			return;
		}
		for (Listener listener : listeners) {
			try {
				listener.notify(data);
			} catch (Throwable t) {
				logger.log(Level.INFO, "Exception in request listener", t);
			}
		}
	}
}
