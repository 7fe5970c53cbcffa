/*
 * Callbacks the app implements to receive billing results; BillingService binds the store through
 * the activity and runs every reply on the handler's looper.
 */
package com.drarovex.iap;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * BillingService passes quantity 1 and prefixes RESTORE to payloads from restore answers.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String productId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
