/*
 * Plays one scripted session through a table, an ad banner and the payment queue under
 * Robolectric, printing results rather than asserting them. Each step ends with
 * ViewTest.idleUiAndGl so UI layout and GL-thread native calls finish before anything is read.
 */
package com.drarovex.ui;

import android.graphics.RectF;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.drarovex.AdMobView;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.storekit.SKPaymentQueueProxy;
import com.google.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.NativeSide;
import stubs.Store;

// The start: plays the native side's part against the app and prints what came back.
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
		AbsoluteLayout screen = new AbsoluteLayout(activity);
		activity.setContentView(screen);

		TableView table = TableView.create(activity, 1, new RectF(0, 0, 320, 400));
		screen.addView(table);
		// Five rows with heights 40, 50, 60, 70, 80 from NativeSide; only rows the list laid out
		// are printed.
		table.reloadData(5);
		ViewTest.idleUiAndGl();
		ListView list = (ListView) table.getChildAt(0);
		String heights = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			heights += " " + list.getChildAt(i).getHeight();
		}
		System.out.println("table: " + list.getCount() + " rows, heights" + heights);
		// Clicking row 2 is expected to log cellClicked 1 2 on the GL thread, and setSelection
		// then an onScroll.
		list.performItemClick(list.getChildAt(2), 2, 0);
		list.setSelection(3);
		ViewTest.idleUiAndGl();

		AdMobView ad = AdMobView.create(activity, 2, new RectF(0, 400, 320, 450));
		ad.setAdUnitId("unit-1");
		screen.addView(ad);
		ViewTest.idleUiAndGl();
		AdView banner = (AdView) ad.getChildAt(0);
		System.out.println("ad: unit " + banner.getAdUnitId() + ", test request " + banner.getRequest().isTesting());

		// Only gold is approved, so the silver purchase goes unpaid.
		Store.install().approve("gold");
		SKPaymentQueueProxy queue = new SKPaymentQueueProxy(3);
		ViewTest.idleUiAndGl();
		System.out.println("store: canMakePayments " + queue.canMakePayments(null));
		for (String product : new String[] { "gold", "silver" }) {
			String payload = queue.purchaseObject(new JSONObject().put("productIdentifier", product));
			System.out.println("store: bought " + product + ", payload " + payload);
		}
		ViewTest.idleUiAndGl();
		// Prints the calls NativeSide recorded, each ending with its thread name.
		System.out.println("native side received:\n  " + String.join("\n  ", NativeSide.sCalls));
	}
}
