// Stand-in for the Facebook SDK (no network): routes activity results to registered callbacks.
// Written for this project.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
	/** Returns true when a callback is registered for requestCode and got the result. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** Registers the handler for a request code, replacing any earlier one. */
	void registerCallback(int requestCode, ResultHandler handler);

	interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	final class Factory {
		private Factory() {}

		public static CallbackManager create() {
			return new CallbackManager() {
				private final Map<Integer, ResultHandler> handlers = new HashMap<>();

				@Override
				public synchronized void registerCallback(int requestCode, ResultHandler handler) {
					handlers.put(requestCode, handler);
				}

				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					ResultHandler handler;
					synchronized (this) {
						handler = handlers.get(requestCode);
					}
					if (handler == null) return false;
					handler.onActivityResult(resultCode, data);
					return true;
				}
			};
		}
	}
}
