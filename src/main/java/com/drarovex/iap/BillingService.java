/*
 * Binds to the store's billing service found by resolving ACTION and sends each request as a
 * Messenger message. When connected, send delivers at once; otherwise it binds on first use and
 * parks the request in mPending, which onServiceConnected flushes in send order. Each request is
 * also the Handler.Callback for its own replies, forwarding them to the PurchaseObserver.
 */
package com.drarovex.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * The store's billing client: each request is a Messenger message whose own replyTo gets its
 * response code and purchase-state changes.
 */
public class BillingService implements ServiceConnection {
	static public final String ACTION = "com.drarovex.iap.BILLING";
	static public final int CHECK_BILLING_SUPPORTED = 1;
	static public final int REQUEST_PURCHASE = 2;
	static public final int RESTORE_TRANSACTIONS = 3;
	static public final int RESPONSE_CODE = 4;
	static public final int PURCHASE_STATE_CHANGED = 5;
	static public final String PRODUCT_ID = "productId";
	static public final String DEVELOPER_PAYLOAD = "developerPayload";
	static public final String PURCHASE_TIME = "purchaseTime";
	private static final String TAG = "BillingService";

	private PurchaseObserver mObserver;
	private Messenger mService;
	private boolean mBound;
	private ArrayList<BillingRequest> mPending = new ArrayList<BillingRequest>();

	public BillingService(PurchaseObserver observer) {
		mObserver = observer;
	}

	class BillingRequest implements Handler.Callback {
		final int mKind;
		final Bundle mArgs = new Bundle();
		/**
		 * Empty by default, so only restore answers get a prefix on their payload.
		 */
		String mPayloadPrefix = "";

		BillingRequest(int kind) {
			mKind = kind;
		}

		/**
		 * Base case, used for CHECK_BILLING_SUPPORTED: only RESULT_OK reports billing as
		 * supported.
		 */
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			mObserver.onBillingSupported(responseCode == Consts.ResponseCode.RESULT_OK);
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == RESPONSE_CODE) {
				// arg1 carries the enum ordinal, so for example 2 decodes to RESULT_ERROR.
				responseCodeReceived(Consts.ResponseCode.values()[msg.arg1]);
			} else {
				Bundle data = msg.getData();
				// Any other what is taken as a purchase-state change, and quantity is always 1.
				mObserver.onPurchaseStateChange(Consts.PurchaseState.values()[msg.arg1],
						data.getString(PRODUCT_ID), 1, data.getLong(PURCHASE_TIME),
						mPayloadPrefix + data.getString(DEVELOPER_PAYLOAD));
			}
			return true;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
			mArgs.putString(PRODUCT_ID, productId);
			mArgs.putString(DEVELOPER_PAYLOAD, developerPayload);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			mObserver.onRequestPurchaseResponse(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(RESTORE_TRANSACTIONS);
			// Purchases reported in answer to a restore carry this prefix on their payload.
			mPayloadPrefix = "RESTORE";
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			mObserver.onRestoreTransactionsResponse(this, responseCode);
		}
	}

	/**
	 * Returns true when the request was handed over or queued; returns false, with the request
	 * dropped, when no service resolves for ACTION or bindService fails.
	 */
	synchronized boolean send(BillingRequest request) {
		if (mService != null) {
			deliver(request);
			return true;
		}
		if (!mBound) {
			Intent intent = new Intent(ACTION);
			ResolveInfo store = mObserver.mActivity.getPackageManager().resolveService(intent, 0);
			// Once true, mBound stops further bind attempts, so later sends only queue until the
			// connection arrives.
			mBound = store != null && mObserver.mActivity.bindService(intent.setPackage(store.serviceInfo.packageName), this, Context.BIND_AUTO_CREATE);
		}
		if (mBound) {
			mPending.add(request);
		}
		return mBound;
	}

	private void deliver(BillingRequest request) {
		Message msg = Message.obtain(null, request.mKind);
		msg.setData(request.mArgs);
		// A fresh Handler per message routes replies to this request on the observer's looper.
		msg.replyTo = new Messenger(new Handler(mObserver.mHandler.getLooper(), request));
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			// A failed send is only logged; send has already returned true and the request is not
			// retried.
			Log.e(TAG, "The store could not be reached", e);
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = new Messenger(service);
		for (BillingRequest request : mPending) {
			deliver(request);
		}
		mPending.clear();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// mBound stays true, so sends after a disconnect are queued until another
		// onServiceConnected.
		mService = null;
	}
}
