/*
 * Wraps a banner ad in a framework view. The create factories build the view on the UI thread,
 * blocking any other calling thread until it exists. setAdUnitId must run before the view is
 * attached, because attachment is when the banner is built, requested and added as a child; a view
 * attached without an id only logs an error.
 */
package com.drarovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.RectF;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.ui.View;
import com.drarovex.utils.ThreadUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.concurrent.atomic.AtomicReference;

public class AdMobView extends View {
	private static String TAG = "AdMobView";
	/**
	 * Read only in onAttachedToWindow, so a change after the banner exists has no effect on it.
	 */
	private String mId;
	private AdView mAdView;

	private void init() {
	}

	protected AdMobView(final Context ctx, final int object) {
		super(ctx, object);
		Log.d(TAG, "AdMobView constructor");
		init();
	}

	protected AdMobView(final Context ctx, final int object, RectF frame) {
		super(ctx, object, frame);
		init();
	}

	/**
	 * Off the UI thread, this posts construction there and waits on ctx until the holder is
	 * filled. notifyAll is sent under the same lock, and looping on the holder covers wakeups that
	 * come before it is set. An interrupt is ignored and the wait goes on.
	 */
	static public AdMobView create(final Context ctx, final int object) {
		Log.d(TAG, "AdMobView create 1");
		if (ThreadUtils.runningOnUiThread()) {
			return new AdMobView(ctx, object);
		}

		final AtomicReference<AdMobView> holder = new AtomicReference<AdMobView>(null);
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (ctx) {
					holder.set(new AdMobView(ctx, object));
					ctx.notifyAll();
				}
			}
		});

		synchronized (ctx) {
			while (holder.get() == null) {
				try {
					ctx.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		return holder.get();
	}

	/**
	 * Same hand-off as the two-argument create, passing the frame through to the constructor.
	 */
	static public AdMobView create(final Context ctx, final int object, final RectF frame) {
		Log.d(TAG, "AdMobView create 2");
		if (ThreadUtils.runningOnUiThread()) {
			return new AdMobView(ctx, object, frame);
		}

		final AtomicReference<AdMobView> holder = new AtomicReference<AdMobView>(null);
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (ctx) {
					holder.set(new AdMobView(ctx, object, frame));
					ctx.notifyAll();
				}
			}
		});

		synchronized (ctx) {
			while (holder.get() == null) {
				try {
					ctx.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		return holder.get();
	}

	public void setAdUnitId(String id) {
		mId = id;
		Log.d(TAG, "setAdUnitId " + id);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The null check makes a second attachment reuse the existing banner rather than build and
		// add another.
		if (mAdView == null) {
			if (mId != null) {
				mAdView = new AdView(VerdeActivity.getActivity(), AdSize.BANNER, mId);
				AdRequest r = new AdRequest();
				// Only a debuggable build marks its requests as test requests.
				r.setTesting((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
				mAdView.loadAd(r);
				addView(mAdView, layoutParameters());
			} else {
				Log.e(TAG, "AdMobView was attached to a window before the publisher id was set; aborting");
			}
		}
	}
}
