// Stand-in for the native side of the runtime: Robolectric shadows in place of the app's native
// methods. Row heights come from the row index; every other call is recorded with its thread.
package stubs;

import com.drarovex.iap.storekit.SKPaymentQueueProxy;
import com.drarovex.objcproxy.AbstractObjCProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public class NativeSide {
	static public final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> sSelectors = Collections.synchronizedList(new ArrayList<String>());

	static void record(Object... call) {
		sCalls.add(Arrays.toString(call).replaceAll("[\\[\\],]", "") + " on " + Thread.currentThread().getName());
	}

	@Implements(className = "com.drarovex.ui.TableView")
	static public class TableViewNative extends ShadowViewGroup {
		@Implementation
		protected float cellHeight(int object, int index) {
			return 40 + 10 * index;
		}

		@Implementation
		protected void cellClicked(int object, int position) {
			record("cellClicked", object, position);
		}

		@Implementation
		protected void onScroll(int object, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			record("onScroll", object, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Implements(className = "com.drarovex.ui.TableViewCell")
	static public class TableViewCellNative extends ShadowViewGroup {
		@Implementation
		protected void loadView(int object, int position) {
			record("loadView", object, position);
		}
	}

	@Implements(AbstractObjCProxy.class)
	static public class ObjCNative {
		@Implementation
		protected static long selectorForName(String selectorName) {
			sSelectors.add(selectorName);
			return sSelectors.size() - 1;
		}
	}

	@Implements(SKPaymentQueueProxy.class)
	static public class PaymentQueueNative extends ObjCNative {
		@Implementation
		protected String performSelector(long selector, String arg1, String arg2, boolean isPurePython) {
			record(sSelectors.get((int) selector), arg1, arg2);
			return null;
		}
	}
}
