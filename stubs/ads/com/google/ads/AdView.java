// Stand-in for the ad network's banner view (ad services are not rebuilt): it shows a plain
// grey placeholder and keeps the unit id and the request it was asked to load.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final String mAdUnitId;
	private AdRequest mRequest;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		mAdUnitId = adUnitId;
		setBackgroundColor(Color.GRAY);
	}

	public void loadAd(AdRequest request) {
		mRequest = request;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public AdRequest getRequest() {
		return mRequest;
	}
}
