/*
 * Holds the one or two string arguments passed to a selector; a purchase state travels as its enum
 * name.
 */
package com.drarovex.objcproxy;

import com.drarovex.iap.Consts;

public class CallbackPayload {
	final String mArg1;
	final String mArg2;

	public CallbackPayload(String arg1) {
		mArg1 = arg1;
		mArg2 = null;
	}

	public CallbackPayload(String developerPayload, Consts.PurchaseState purchaseState) {
		mArg1 = developerPayload;
		mArg2 = purchaseState.name();
	}
}
