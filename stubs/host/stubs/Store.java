// Stand-in for the app store's billing service (billing services are not rebuilt), bound through
// Robolectric's bindService registration. Billing is supported; a purchase goes unpaid unless the
// caller's own approve() approved that product.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.drarovex.iap.BillingService;
import com.drarovex.iap.Consts;

import java.util.ArrayList;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;

public class Store extends Handler {
	private final HashSet<String> mApproved = new HashSet<String>();
	private final ArrayList<Bundle> mPurchases = new ArrayList<Bundle>();

	private Store() {
		super(Looper.getMainLooper());
	}

	static public Store install() {
		Store store = new Store();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("stubs", "Store");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BillingService.ACTION));
		shadowOf(app).setComponentNameAndServiceForBindService(name, new Messenger(store).getBinder());
		return store;
	}

	public void approve(String productId) {
		mApproved.add(productId);
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle purchase = new Bundle(msg.getData());
		String productId = purchase.getString(BillingService.PRODUCT_ID);
		Consts.ResponseCode code = Consts.ResponseCode.RESULT_OK;
		if (msg.what == BillingService.REQUEST_PURCHASE) {
			if (productId.isEmpty()) {
				code = Consts.ResponseCode.RESULT_ERROR;
			} else if (!mApproved.contains(productId)) {
				code = Consts.ResponseCode.RESULT_USER_CANCELED;
			} else {
				purchase.putLong(BillingService.PURCHASE_TIME, System.currentTimeMillis());
				mPurchases.add(purchase);
			}
		}
		try {
			msg.replyTo.send(Message.obtain(null, BillingService.RESPONSE_CODE, code.ordinal(), 0));
			for (Bundle p : mPurchases) {
				if (p == purchase || msg.what == BillingService.RESTORE_TRANSACTIONS) {
					Message change = Message.obtain(null, BillingService.PURCHASE_STATE_CHANGED, Consts.PurchaseState.PURCHASED.ordinal(), 0);
					change.setData(p);
					msg.replyTo.send(change);
				}
			}
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
}
