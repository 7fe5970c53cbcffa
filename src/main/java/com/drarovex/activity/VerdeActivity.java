/*
 * Keeps the most recently created instance in a static field, so code without a Context, such as
 * MetaData, can reach it.
 */
package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;

public class VerdeActivity extends Activity {
	private static VerdeActivity sActivity;

	static public VerdeActivity getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
	}
}
