/*
 * Robolectric tests of SKPaymentQueueProxy against the Store and NativeSide stubs: each test
 * begins with an empty call log, a fresh VerdeActivity and a newly installed store, then checks
 * what the proxy returns and what the native side is told. Store replies arrive on the main looper
 * and native callbacks are expected on the GL thread, so helpers drain both before asserting.
 */
package com.drarovex.iap.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.BillingService;
import com.drarovex.ui.ViewTest;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NativeSide;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class SKPaymentQueueProxyTest {
	private Store mStore;
	private SKPaymentQueueProxy mProxy;

	@Before
	public void setUp() {
		NativeSide.sCalls.clear();
		// The activity must exist first, since MetaData reaches the manifest through
		// VerdeActivity.getActivity.
		Robolectric.buildActivity(VerdeActivity.class).setup();
		mStore = Store.install();
	}

	private void startProxy() throws Exception {
		mProxy = new SKPaymentQueueProxy(1);
		ViewTest.idleUiAndGl();
	}

	private String buy(String productId) throws Exception {
		String payload = mProxy.purchaseObject(new JSONObject().put("productIdentifier", productId));
		ViewTest.idleUiAndGl();
		return payload;
	}

	private static void assertNativeGot(String call) {
		// On failure the message lists every recorded call.
		assertTrue(NativeSide.sCalls.toString(), NativeSide.sCalls.contains(call + " on GLThread"));
	}

	@Test
	public void canMakePaymentsWaitsForTheStore() throws Exception {
		SKPaymentQueueProxy proxy = new SKPaymentQueueProxy(1);
		// Runs on another thread, since the answer waits for the store's reply on the main looper,
		// which the test idles only later.
		FutureTask<String> answer = new FutureTask<String>(() -> proxy.canMakePayments(null));
		new Thread(answer).start();
		Thread.sleep(100);
		assertFalse(answer.isDone());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("true", answer.get());
	}

	@Test
	public void withoutStoreBillingIsNotSupported() throws Exception {
		// With the action unbindable, bindService fails and BillingService.send returns false.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingService.ACTION);
		startProxy();
		assertEquals("false", mProxy.canMakePayments(null));
		assertNull(buy("gold"));
		assertThrows(RuntimeException.class, () -> mProxy.purchaseObject(null));
	}

	@Test
	public void approvedPurchaseReachesNativeSideAsPurchased() throws Exception {
		mStore.approve("gold");
		startProxy();
		assertNativeGot("purchaseStateDidChange:state: " + buy("gold") + " PURCHASED");
	}

	@Test
	public void unpaidPurchaseReachesNativeSideAsCanceled() throws Exception {
		startProxy();
		// Gold is not approved here, so the stub store answers RESULT_USER_CANCELED.
		assertNativeGot("purchaseStateDidChange:state: " + buy("gold") + " USER_CANCELED");
	}

	@Test
	public void storeErrorRestoresEarlierPurchases() throws Exception {
		mStore.approve("gold");
		startProxy();
		String payload = buy("gold");
		NativeSide.sCalls.clear();
		// An empty product id draws RESULT_ERROR from the stub store; the proxy is expected to
		// restore transactions then, reporting gold again with its first payload.
		buy("");
		assertNativeGot("productPreviouslyPurchased: gold null");
		assertNativeGot("purchaseStateDidChange:state: " + payload + " PURCHASED");
	}

	@Test
	public void staticResponseReplacesTheRequestedProduct() throws Exception {
		// Setting static_response to gold expects a request for the unapproved silver to come back
		// as a purchase.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.drarovex").applicationInfo.metaData.putString("drarovex.iap.static_response", "gold");
		mStore.approve("gold");
		startProxy();
		assertNativeGot("purchaseStateDidChange:state: " + buy("silver") + " PURCHASED");
	}
}
