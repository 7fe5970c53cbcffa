/*
 * Hosts a ListView whose rows are driven by a native table object. reloadData sets the row count
 * and asks the native side for each row's height; the adapter then creates or recycles a
 * TableViewCell per row and has it load its contents. Scroll positions and row clicks are reported
 * back to the native object, clicks on the GL thread. mCount and cellHeights are replaced
 * together, on the UI thread once the view is in a window, and a fresh adapter is set after a
 * reload or on attachment so the list rereads them. Construction from other threads goes through
 * create, which builds the view on the UI thread.
 */
package com.drarovex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.drarovex.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicReference;

class TableView extends View implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView mListView;

	private int mCount;
	/**
	 * One height per row, built by reloadData alongside mCount; getView indexes it by row
	 * position.
	 */
	private float[] cellHeights;

	/**
	 * Reads the row count from the owner on every call rather than keeping a copy, so the list
	 * learns of changes only when a new adapter is set.
	 */
	private class TableViewAdapter extends BaseAdapter {

		private TableView mOwner;

		public TableViewAdapter(TableView owner) {
			mOwner = owner;
		}

		@Override
		public int getCount() {
			return mOwner.mCount;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no data object or id; a cell is identified only by its position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public android.view.View getView(int position,
				android.view.View convertView, ViewGroup parent) {
			// With a single view type, any recycled view is a TableViewCell and is retargeted to
			// the new position and height instead of being rebuilt.
			TableViewCell cell = (TableViewCell) convertView;
			if (cell == null) {
				cell = new TableViewCell(mOwner.getContext(), position,
						mOwner.mObject, mOwner.cellHeights[position]);
			} else {
				cell.prepareForReuse(position, mOwner.cellHeights[position]);
			}

			final TableViewCell cellRef = cell;

			// With asynchronous drawing the cell loads during this call; otherwise loading is
			// queued on the GL thread.
			if (isAsyncDraw()) {
				cellRef.loadView();
			} else {
				mOwner.runOnGlThread(new Runnable() {
					@Override
					public void run() {
						cellRef.loadView();
					}
				}, false);
			}

			return cell;
		}
	}

	private void init() {
		mListView = new ListView(getContext());
		// A transparent hint turns off the solid cache colour, so the list's background shows
		// while scrolling.
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDivider(new ColorDrawable(Color.BLACK));
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// The list fills the view's bounds; _setFrame resizes it to match whenever the frame
		// changes.
		addView(mListView, layoutParameters(boundsFromFrame(getFrame())));
		mListView.setAdapter(new TableViewAdapter(this));
	}

	@Override
	protected void _setClipChildren(boolean flag) {
		// no-op
	}

	@Override
	protected void _setFrame(RectF frame) {
		super._setFrame(frame);
		mListView.setLayoutParams(layoutParameters(boundsFromFrame(frame)));
	}

	protected TableView(Context ctx, int object) {
		super(ctx, object);
		init();
	}

	protected TableView(Context ctx, int object, RectF frame) {
		super(ctx, object, frame);
		init();
	}

	/**
	 * Off the UI thread, this posts construction there and blocks on ctx until the holder is set;
	 * interrupts are ignored and the wait continues.
	 */
	static public TableView create(final Context ctx, final int object) {
		if (ThreadUtils.runningOnUiThread()) {
			return new TableView(ctx, object);
		}

		final AtomicReference<TableView> holder = new AtomicReference<TableView>(
				null);
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (ctx) {
					holder.set(new TableView(ctx, object));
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

	static public TableView create(final Context ctx, final int object,
			final RectF frame) {
		if (ThreadUtils.runningOnUiThread()) {
			return new TableView(ctx, object, frame);
		}

		final AtomicReference<TableView> holder = new AtomicReference<TableView>(
				null);
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (ctx) {
					holder.set(new TableView(ctx, object, frame));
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

	public void reloadData(final int count) {
		// Heights are read once from the native side, one call per row; a count of zero leaves an
		// empty table. While attached, the list sees the new count and heights on the UI thread.
		final float[] heights = new float[count];
		for (int i = 0; i < count; i++) {
			heights[i] = cellHeight(mObject, i);
		}
		// Out of a window the fields are set directly, and onAttachedToWindow later gives the list
		// a fresh adapter that reads them.
		if (mInWindow) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both fields change in one UI-thread step, so getView never sees a count of 5
					// alongside an older 3-element height array.
					mCount = count;
					cellHeights = heights;
					mListView.setAdapter(new TableViewAdapter(TableView.this));
				}
			}, false);
		} else {
			mCount = count;
			cellHeights = heights;
		}
	}

	public void scrollToRow(final int row, boolean animated) {
		// Nothing happens while the view is not in a window; otherwise the scroll is posted to the
		// UI thread.
		if (mInWindow) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListView.smoothScrollToPosition(row);
				}
			}, false);
		}
	}

	@Override
	protected void __setBackgroundColor(int color) {
		super.__setBackgroundColor(color);
		mListView.setBackgroundColor(color);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Passes the list's visible range and total row count straight to the native table object.
		onScroll(mObject, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mListView.setAdapter(new TableViewAdapter(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, android.view.View view,
			final int position, long id) {
		// The clicked row position is reported to the native object on the GL thread.
		runOnGlThread(new Runnable() {
			@Override
			public void run() {
				cellClicked(mObject, position);
			}
		}, false);
	}

	private native void onScroll(int object, int firstVisibleItem,
			int visibleItemCount, int totalItemCount);

	/**
	 * Called once per row by reloadData; the heights are then cached in cellHeights.
	 */
	private native float cellHeight(int object, int index);

	private native void cellClicked(int object, int position);
}
