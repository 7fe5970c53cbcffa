/*
 * Gives a native object an Android view whose size and position come from a RectF frame, and lets
 * callers run work on the UI or GL thread. The frame constructor and _setFrame both store the
 * frame and turn it into absolute layout params, mInWindow follows attach and detach, and the
 * async-draw flag is read once from manifest meta-data.
 */
package com.drarovex.ui;

import android.content.Context;
import android.graphics.RectF;
import android.widget.AbsoluteLayout;

import com.drarovex.utils.MetaData;
import com.drarovex.utils.ThreadUtils;

import java.util.concurrent.FutureTask;

// A native view: children are placed by their frames; mObject is its native object.
public class View extends AbsoluteLayout {
	protected int mObject;
	protected boolean mInWindow;
	private RectF mFrame = new RectF();
	private boolean mAsyncDraw;

	protected View(Context ctx, int object) {
		super(ctx);
		mObject = object;
		// A missing key reads as false; MetaData needs a created VerdeActivity.
		mAsyncDraw = MetaData.getMetaData().getBoolean("drarovex.async_draw");
	}

	protected View(Context ctx, int object, RectF frame) {
		this(ctx, object);
		mFrame = frame;
		setLayoutParams(layoutParameters(frame));
	}

	public RectF getFrame() {
		return mFrame;
	}

	protected RectF boundsFromFrame(RectF frame) {
		return new RectF(0, 0, frame.width(), frame.height());
	}

	protected LayoutParams layoutParameters() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
	}

	protected LayoutParams layoutParameters(RectF frame) {
		// Casts truncate, so a frame 199.6 wide lays out 199 pixels wide.
		return new LayoutParams((int) frame.width(), (int) frame.height(), (int) frame.left, (int) frame.top);
	}

	protected void _setFrame(RectF frame) {
		mFrame = frame;
		setLayoutParams(layoutParameters(frame));
	}

	protected void _setClipChildren(boolean flag) {
		setClipChildren(flag);
	}

	protected void __setBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	protected boolean isAsyncDraw() {
		return mAsyncDraw;
	}

	protected void runOnUiThread(Runnable r, boolean wait) {
		FutureTask<Void> task = new FutureTask<Void>(r, null);
		// Without wait, r itself is posted and the unused task never runs; with wait, await blocks
		// until the task has run and rethrows any failure as a RuntimeException.
		ThreadUtils.runOnUiThread(wait ? task : r);
		await(task, wait);
	}

	protected void runOnGlThread(Runnable r, boolean wait) {
		FutureTask<Void> task = new FutureTask<Void>(r, null);
		ThreadUtils.runOnGlThread(wait ? task : r);
		await(task, wait);
	}

	private static void await(FutureTask<Void> task, boolean wait) {
		try {
			if (wait) {
				task.get();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mInWindow = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		mInWindow = false;
		super.onDetachedFromWindow();
	}
}
