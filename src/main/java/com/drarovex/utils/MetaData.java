/*
 * Looks up manifest meta-data through the current VerdeActivity, turning a missing package into an
 * unchecked exception.
 */
package com.drarovex.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drarovex.activity.VerdeActivity;

public class MetaData {
	// The application's <meta-data> values from the manifest.
	static public Bundle getMetaData() {
		// Needs VerdeActivity.onCreate to have run first.
		VerdeActivity activity = VerdeActivity.getActivity();
		try {
			return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
