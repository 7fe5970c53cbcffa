/*
 * Entry point for billing: each method wraps one request kind and hands it to a single
 * BillingService, returning true only if the request was handed over or queued for a pending
 * connection.
 */
package com.drarovex.iap;

import android.os.Handler;

public class DrarovexIAP {
	private BillingService mService;

	// The store answers on the observer's handler.
	public DrarovexIAP(Handler handler, PurchaseObserver observer) {
		mService = new BillingService(observer);
	}

	public boolean checkBillingSupported() {
		return mService.send(mService.new BillingRequest(BillingService.CHECK_BILLING_SUPPORTED));
	}

	public boolean purchaseObject(String productId, String developerPayload) {
		return mService.send(mService.new RequestPurchase(productId, developerPayload));
	}

	public boolean restoreTransactions() {
		return mService.send(mService.new RestoreTransactions());
	}
}
