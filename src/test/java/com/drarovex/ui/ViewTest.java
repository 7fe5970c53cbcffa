/*
 * Robolectric tests of TableView and AdMobView with NativeSide standing in for native methods: row
 * heights and loading, clicks, scrolling, frame and colour changes, banner attachment, and
 * creation from background threads. UI work runs on the main looper and native calls on the GL
 * HandlerThread, so idleUiAndGl drains both before each check.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.drarovex.AdMobView;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ThreadUtils;
import com.google.ads.AdView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	private VerdeActivity mActivity;

	@Before
	public void setUp() {
		// sCalls is static and shared across tests, so each test starts from an empty log.
		NativeSide.sCalls.clear();
		mActivity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
	}

	static public void idleUiAndGl() throws Exception {
		// The main looper goes first because its tasks may post to the GL thread.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch gl = new CountDownLatch(1);
		// The latch task queues behind earlier GL work, so await returns once that work has run;
		// GL work that posts back to the UI is not drained.
		ThreadUtils.runOnGlThread(gl::countDown);
		gl.await();
	}

	private void attach(android.view.View view) throws Exception {
		mActivity.setContentView(view);
		idleUiAndGl();
	}

	private ListView show(int rows) throws Exception {
		TableView table = TableView.create(mActivity, 7, new RectF(0, 0, 300, 400));
		table.reloadData(rows);
		attach(table);
		return (ListView) table.getChildAt(0);
	}

	@Test
	public void reloadDataShowsNativeHeightsAndLoadsRowsOnGlThread() throws Exception {
		ListView list = show(3);
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			// Heights follow the stub's 40 + 10 × index: 40, 50, 60.
			assertEquals(40 + 10 * i, list.getChildAt(i).getHeight());
			assertTrue(NativeSide.sCalls.contains("loadView 7 " + i + " on GLThread"));
		}
		// reloadData is called off the UI thread; join makes sure it returned, and the layout call
		// lets the list pick up 10 rows.
		Thread reload = new Thread(() -> ((TableView) list.getParent()).reloadData(10));
		reload.start();
		reload.join();
		list.layout(0, 0, 300, 300);
		idleUiAndGl();
		assertEquals(10, list.getCount());
		assertEquals(0, show(0).getChildCount());
	}

	@Test
	public void asyncDrawLoadsRowsOnCallingThread() throws Exception {
		// Set before show, so the View constructor reads the flag as true.
		shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo("com.drarovex").applicationInfo.metaData.putBoolean("drarovex.async_draw", true);
		show(1);
		assertTrue(NativeSide.sCalls.contains("loadView 7 0 on " + Thread.currentThread().getName()));
		assertTrue(NativeSide.sCalls.stream().noneMatch(c -> c.endsWith("GLThread")));
	}

	@Test
	public void clickSendsRowToNativeSideOnGlThread() throws Exception {
		ListView list = show(3);
		list.performItemClick(list.getChildAt(2), 2, 0);
		idleUiAndGl();
		assertTrue(NativeSide.sCalls.contains("cellClicked 7 2 on GLThread"));
	}

	@Test
	public void scrollingSendsVisibleRangeToNativeSide() throws Exception {
		show(20).setSelection(10);
		idleUiAndGl();
		// setSelection(10) is expected to report first visible row 10.
		assertTrue(NativeSide.sCalls.stream().anyMatch(c -> c.startsWith("onScroll 7 10 ")));
	}

	@Test
	public void attachedTableScrollsResizesAndColoursItsList() throws Exception {
		ListView list = show(20);
		TableView table = (TableView) list.getParent();
		table.scrollToRow(15, true);
		// The animated scroll needs clock time; two seconds of main-looper time let it finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(list.getLastVisiblePosition() >= 15);
		// Frame (10, 10, 210, 110) is 200 by 100, which the inner list should take.
		table._setFrame(new RectF(10, 10, 210, 110));
		assertEquals(200, list.getLayoutParams().width);
		assertEquals(100, list.getLayoutParams().height);
		table.__setBackgroundColor(Color.RED);
		assertEquals(Color.RED, ((ColorDrawable) list.getBackground()).getColor());
	}

	@Test
	public void attachedAdMobViewAddsOneLiveBannerForItsUnitId() throws Exception {
		AdMobView view = AdMobView.create(mActivity, 3);
		view.setAdUnitId("unit-1");
		attach(view);
		AdView ad = (AdView) view.getChildAt(0);
		assertEquals("unit-1", ad.getAdUnitId());
		assertFalse(ad.getRequest().isTesting());
		// Swapping content detaches the view; reattaching must keep the same single banner.
		attach(new FrameLayout(mActivity));
		attach(view);
		assertEquals(1, view.getChildCount());
		assertSame(ad, view.getChildAt(0));
	}

	@Test
	public void adMobViewWithoutUnitIdLogsAndAddsNothing() throws Exception {
		AdMobView view = AdMobView.create(mActivity, 3);
		attach(view);
		assertEquals(0, view.getChildCount());
		assertTrue(ShadowLog.getLogsForTag("AdMobView").stream().anyMatch(l -> l.type == Log.ERROR));
	}

	private static <T> T offUiThread(Callable<T> create) throws Exception {
		FutureTask<T> task = new FutureTask<T>(create);
		new Thread(task).start();
		// Idling inside the loop runs UI work that create posts from the background thread; if
		// create waits on that work, the task would otherwise never finish.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return task.get();
	}

	@Test
	public void createOffUiThreadBuildsViewOnUiThread() throws Exception {
		RectF frame = new RectF(0, 0, 50, 60);
		// Each create keeps the given native id and frame.
		assertEquals(7, offUiThread(() -> TableView.create(mActivity, 7)).mObject);
		assertEquals(frame, offUiThread(() -> TableView.create(mActivity, 7, frame)).getFrame());
		assertEquals(8, offUiThread(() -> AdMobView.create(mActivity, 8)).mObject);
		assertEquals(frame, offUiThread(() -> AdMobView.create(mActivity, 8, frame)).getFrame());
	}
}
