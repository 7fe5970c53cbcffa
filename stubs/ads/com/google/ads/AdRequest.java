// Stand-in for the ad network's request: it only keeps the test flag.
package com.google.ads;

public class AdRequest {
	private boolean mTesting;

	public void setTesting(boolean testing) {
		mTesting = testing;
	}

	public boolean isTesting() {
		return mTesting;
	}
}
