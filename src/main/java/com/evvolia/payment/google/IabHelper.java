/*
 * Wraps the Play billing service for in-app items. startSetup binds to the service and reports
 * through its listener; the other operations use the bound mService, so they must wait until setup
 * has succeeded. Query and consume call the service right away, then post the result to the main
 * looper, and the busy flag is cleared there. A purchase flow keeps the flag set while the
 * purchase screen is open. The flag is cleared in handleActivityResult, or at once if the flow
 * fails to start. Starting any operation while the flag is set throws.
 */
package com.evvolia.payment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Google Play in-app billing service, version 3, for in-app items. The service is
 * called on the caller's thread; query and consume results reach their listeners on the main
 * thread. Only one query, consume or purchase flow runs at a time (mAsyncInProgress).
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes come from this helper, not from the service, so they cannot clash with
	 * the service's non-negative response codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Bundle keys of the billing API, version 3, both in the service's replies and in the purchase
	 * screen's result intent.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Volatile because it is set on the calling thread and cleared in runnables on the main
	 * thread. Only flagStartAsync and flagEndAsync change it.
	 */
	public volatile boolean mAsyncInProgress = false;

	private final Context mContext;
	/**
	 * Query and consume results are posted here, so their listeners and the flag reset run on the
	 * main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Together with mPurchaseListener, this records the one pending purchase flow. A null listener
	 * means no flow is waiting for a result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** gameId and mode (download mode, "0" free) are the caller's; the billing service needs neither. */
	public IabHelper(Context ctx, String gameId, String mode) {
		// Binding through the application context ties the service connection to the application
		// rather than to whichever activity created the helper.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds to the billing service and reports whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls made through mService fail until a new connection
				// arrives.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						// A response of 0 means in-app items are supported. Any other code is
						// passed on unchanged as the result.
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the service intent explicit, which bindService requires on
		// current Android.
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, no connection callback will ever come. The listener is therefore
		// answered here, synchronously, and mServiceConn is cleared so that dispose does not
		// unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// The check covers a failed bind and a repeated dispose.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener cleared, a later handleActivityResult returns false and does not
		// answer the abandoned flow.
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Lists the purchases owned and, when querySkuDetails is set, the details of moreSkus. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException if another operation is still busy. The flag stays set
		// until the posted runnable below runs.
		flagStartAsync();
		final Inventory inv = new Inventory();
		IabResult result;
		try {
			String packageName = mContext.getPackageName();
			// The continuation token is null, so only the first page of owned purchases is read.
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				for (String json : owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
					Purchase purchase = new Purchase(json);
					// Purchases are keyed by SKU, so two owned purchases of one SKU keep only the
					// later one in the list.
					inv.mPurchaseMap.put(purchase.mSku, purchase);
				}
			}
			// Details are only asked for after the owned listing succeeded. The details call then
			// overwrites response: an OK listing followed by a details code of 5 gives a result of
			// 5, even though the purchases were filled.
			if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
				Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
				response = skuDetails.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
						SkuDetails details = new SkuDetails(json);
						inv.mSkuMap.put(details.mSku, details);
					}
				}
			}
			result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
					? "Inventory refresh successful." : "Error refreshing inventory.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (Exception e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while refreshing inventory: " + e);
		}

		final IabResult finalResult = result;
		// The flag is only cleared when this runnable runs. Until the main looper gets to it, any
		// new operation throws.
		mMainHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				logDebug("Query inventory finished: " + finalResult);
				listener.onQueryInventoryFinished(finalResult, inv);
			}
		});
	}

	/** Consumes an owned purchase, so that the item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync();
		IabResult result;
		try {
			// The token comes from the purchaseToken field of the purchase JSON. An empty token
			// reaches the service unchanged.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
			result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
					? "Successful consume of sku " + purchase.mSku : "Error consuming sku " + purchase.mSku);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.mSku);
		}

		final IabResult finalResult = result;
		mMainHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				logDebug("Consume finished: " + finalResult);
				listener.onConsumeFinished(purchase, finalResult);
			}
		});
	}

	/**
	 * Starts the purchase screen of sku for result with requestCode. The activity hands that result
	 * to handleActivityResult, which answers listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// On success the flag stays set while the purchase screen is open, and
		// handleActivityResult clears it.
		flagStartAsync();
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// The service refuses, for example, an unknown SKU. The listener is then answered
			// synchronously with a null purchase, and no screen opens.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Both fields are stored before the screen starts, so that its result can be matched
			// in handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Reads the purchase screen's result; false when requestCode is not the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request leaves the busy flag and the pending listener as they are.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		// The flag and the listener are cleared before the callback, so the listener may start a
		// new operation from inside it.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		int response;
		// A cancel wins over anything the data holds. Otherwise a missing RESPONSE_CODE extra
		// counts as OK, and the purchase JSON decides the result.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if ((response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			try {
				purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				// Any failure to build the Purchase ends as a bad response with a null purchase.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	private void flagStartAsync() {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start an operation while another is in progress.");
		}
		mAsyncInProgress = true;
	}

	private void flagEndAsync() {
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
