package com.drarovex.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadUtils {
	private static Handler sGlHandler;

	static public boolean runningOnUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static public void runOnUiThread(Runnable r) {
		// Always posts, so r runs later even when called on the UI thread.
		new Handler(Looper.getMainLooper()).post(r);
	}

	// The GL thread is where the native side runs; it is started on first use and kept.
	static public synchronized void runOnGlThread(Runnable r) {
		// Synchronized so two first callers never start two threads.
		if (sGlHandler == null) {
			HandlerThread thread = new HandlerThread("GLThread");
			thread.start();
			sGlHandler = new Handler(thread.getLooper());
		}
		sGlHandler.post(r);
	}
}
