/* Billing stand-in for OpenIAB's OpenIabHelper, which no registry serves: no store is reached.
 * It answers unpaid, later on the main thread as a store does: setup succeeds, the inventory owns
 * nothing, every purchase flow ends in a failure with no purchase, consuming succeeds. */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	/**
	 * Both arguments are ignored here, while OpenIAB's helper uses the context and the store keys
	 * to find and check stores.
	 */
	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
	}

	public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		mainThread.post(() -> listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup.")));
	}

	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		mainThread.post(() -> listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Nothing owned."), new Inventory()));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		mainThread.post(() -> listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Unpaid: " + sku), null));
	}

	public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
		mainThread.post(() -> listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Consumed.")));
	}

	/** No store activity is ever started, so no activity result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
