/*
 * Billing enums whose ordinals travel as Message.arg1, so reordering constants changes what the
 * other side reads.
 */
package com.drarovex.iap;

public class Consts {
	public enum BillingState {
		BILLING_NOT_INITIALIZED, BILLING_SUPPORTED, BILLING_NOT_SUPPORTED
	}

	public enum PurchaseState {
		PURCHASED, USER_CANCELED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR
	}
}
