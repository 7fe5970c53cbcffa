/*
 * Bridges in-app billing to a native delegate. Purchases start through DrarovexIAP, and results
 * come back on a main-looper handler through the inner observer, which forwards them to the native
 * side with performSelector on the GL thread. billingState starts uninitialized and is set by
 * onBillingSupported under billingLock, so canMakePayments blocks until that answer unless the
 * constructor already marked billing unsupported. Each purchase gets a random developer payload
 * that is returned to the caller and echoed in later transaction results. Products whose id starts
 * with "android.test" share one payload slot guarded by this object's monitor, so only one such
 * purchase is pending at a time.
 */
package com.drarovex.iap.storekit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.DrarovexIAP;
import com.drarovex.iap.BillingService;
import com.drarovex.iap.Consts;
import com.drarovex.iap.PurchaseObserver;
import com.drarovex.objcproxy.AbstractObjCProxy;
import com.drarovex.objcproxy.CallbackPayload;
import com.drarovex.utils.MetaData;
import com.drarovex.utils.ThreadUtils;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class SKPaymentQueueProxy extends AbstractObjCProxy {
	public static String TAG = "SKPaymentQueueProxy";

	private DrarovexIAP iap;
	/**
	 * Payload of the one pending test-product purchase, or null when the slot is free; test
	 * responses report this value in place of their own payload.
	 */
	private String debugDeveloperPayload = null;
	/**
	 * When set, every purchase requests this product id instead of the one passed in.
	 */
	private String staticResponse = null;
	private Consts.BillingState billingState = Consts.BillingState.BILLING_NOT_INITIALIZED;
	/**
	 * Guards billingState and is the monitor that canMakePayments waits on.
	 */
	private Object billingLock = new Object();

	public SKPaymentQueueProxy(long delegate) {
		super(delegate);

		Handler handler = new Handler(Looper.getMainLooper());
		PurchaseObserver purchaseObserver = new DrarovexPurchaseObserver(handler);
		iap = new DrarovexIAP(handler, purchaseObserver);
		
		// A failed check marks billing unsupported at once, so canMakePayments returns without
		// waiting for the observer.
		if (!iap.checkBillingSupported()) {
			billingState = Consts.BillingState.BILLING_NOT_SUPPORTED;
		}
		
		CharSequence responseSequence = MetaData.getMetaData().getCharSequence("drarovex.iap.static_response");
		if (responseSequence != null) {
			staticResponse = responseSequence.toString();
		}
	}
	
	/**
	 * Returns "true" or "false" as a string, or null if interrupted while waiting for the first
	 * billing answer.
	 */
	public String canMakePayments(JSONObject params) {
		synchronized(billingLock) {
			while (billingState == Consts.BillingState.BILLING_NOT_INITIALIZED) {
				try {
					billingLock.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "App thread was interrupted waiting for billing initialization", e);
					return null;
				}
			}
			return Boolean.toString(billingState == Consts.BillingState.BILLING_SUPPORTED);
		}
	}

	public String purchaseObject(JSONObject params) throws JSONException {
		if (params == null) {
			throw new RuntimeException(TAG + " purchaseObject requires a non-null parameter");
		}

		// No purchase starts until billing is known to be supported; while it is still
		// uninitialized this also returns null.
		if (billingState != Consts.BillingState.BILLING_SUPPORTED) {
			return null;
		}

		String productIdentifier = params.getString("productIdentifier");

		if (staticResponse != null) {
			productIdentifier = staticResponse;
		}

		// The payload is a random long in decimal, so a draw of -42 gives "-42".
		SecureRandom r = new SecureRandom();
		String developerPayload = Long.toString(r.nextLong());

		// A test product waits here until the slot is free, then claims it with this payload; an
		// interrupt returns null without claiming it.
		if (productIdentifier.startsWith("android.test")) {
			synchronized(this) {
				while (debugDeveloperPayload != null) {
					try {
						wait();
					} catch (InterruptedException ex) {
						return null;
					}
				}
				debugDeveloperPayload = developerPayload;
			}
		}
		
		// If the request cannot be started, the slot is released only if this call still holds it,
		// and waiting test purchases are woken.
		if (!iap.purchaseObject(productIdentifier, developerPayload)) {
			synchronized(this) {
				if (developerPayload.equals(debugDeveloperPayload)) {
					debugDeveloperPayload = null;
					notifyAll();
				}
			}
			return null;
		}

		return developerPayload;
	}

	@Override
	public native String performSelector(long selector, String arg1, String arg2, boolean isPurePython);

	private class DrarovexPurchaseObserver extends PurchaseObserver {

		public DrarovexPurchaseObserver(Handler handler) {
			super(VerdeActivity.getActivity(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			synchronized (billingLock) {
				if (supported) {
					billingState = Consts.BillingState.BILLING_SUPPORTED;
				} else {
					billingState = Consts.BillingState.BILLING_NOT_SUPPORTED;
				}
				billingLock.notifyAll();
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String productId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i(SKPaymentQueueProxy.TAG, "onPurchaseStateChange() itemId: " + productId + " " + purchaseState + " developerPayload: " + developerPayload);

			// For a test product, the stored payload replaces the reported one when present, and
			// the slot is freed either way.
			if (productId.startsWith("android.test")) {
				synchronized(SKPaymentQueueProxy.this) {
					if (debugDeveloperPayload != null) {
						developerPayload = debugDeveloperPayload;
					}
					debugDeveloperPayload = null;
					SKPaymentQueueProxy.this.notifyAll();
				}
			}

			if (developerPayload.startsWith("RESTORE")) {
				// This is a response from a restore transaction. Strip the prefix and, for
				// purchased items, also report the productId to productPreviouslyPurchased.
				developerPayload = developerPayload.substring("RESTORE".length());
				final CallbackPayload payload = new CallbackPayload(productId);
				if (purchaseState == Consts.PurchaseState.PURCHASED) {
					sendProductPreviouslyPurchased(payload);
				}
			}

			// A restored payload "RESTORE123" reaches this line as "123"; every state change,
			// restored or not, ends in one purchaseStateDidChange:state: callback.
			final CallbackPayload payload = new CallbackPayload(developerPayload, purchaseState);
			sendTransactionResult(payload);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Any failure frees a test product's slot. Only user cancellation is reported back as a
			// transaction result; an error triggers a restore instead.
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				String developerPayload = request.mDeveloperPayload;

				// For a test product, the slot's payload is the one reported, and the slot is
				// freed whatever the failure code.
				if (request.mProductId.startsWith("android.test")) {
					synchronized(SKPaymentQueueProxy.this) {
						developerPayload = debugDeveloperPayload;
						debugDeveloperPayload = null;
						SKPaymentQueueProxy.this.notifyAll();
					}
				}

				// Failure codes other than these two send nothing to the native side.
				if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
					final CallbackPayload payload = new CallbackPayload(developerPayload, Consts.PurchaseState.USER_CANCELED);
					sendTransactionResult(payload);
				} else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
					// There was an error during the request; try to restore any transactions.
					iap.restoreTransactions();
				}
			}
		}

		/**
		 * Restore completion itself sends no callback to the native side.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
		}

		/**
		 * Both senders post to the GL thread, so native callbacks never run on the main looper
		 * that delivered the billing event.
		 */
		private void sendTransactionResult(final CallbackPayload payload) {
			ThreadUtils.runOnGlThread(new Runnable() {
				@Override
				public void run() {
					performSelector("purchaseStateDidChange:state:", payload);
				}
			});
		}

		private void sendProductPreviouslyPurchased(final CallbackPayload payload) {
			ThreadUtils.runOnGlThread(new Runnable() {
				@Override
				public void run() {
					performSelector("productPreviouslyPurchased:", payload);
				}
			});
		}
	}

}
