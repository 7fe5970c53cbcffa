/*
 * One row of a native table: it keeps the table's native object and its current row position, and
 * loadView asks the native side to fill in that row.
 */
package com.drarovex.ui;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;

class TableViewCell extends AbsoluteLayout {
	private int mObject;
	private int mPosition;

	public TableViewCell(Context ctx, int position, int object, float height) {
		super(ctx);
		mObject = object;
		prepareForReuse(position, height);
	}

	public void prepareForReuse(int position, float height) {
		mPosition = position;
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) height));
	}

	public void loadView() {
		loadView(mObject, mPosition);
	}

	private native void loadView(int object, int position);
}
