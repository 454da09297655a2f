/*
 * Static entry point that sends in-app purchases and price lookups to a payment activity chosen by
 * a charge kind, and reads or confirms stored orders through PaymentDatabase. initialize must run
 * before anything else, because every launch and database call uses the stored activity, handler
 * and kind.
 */
package com.evvolia.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.evvolia.payment.google.GooglePayment;

import java.util.ArrayList;

public class PaymentManager {

	private static final String TAG = "GooglePayment";
	private static final boolean DEBUG_ON = false;

	private static Activity activity = null;
	private static Handler handler = null;
	public static String mGameID;
	/**
	 * Selects the payment route: 4, the default, and any value other than 1, 2, 3, 5 or 6 go to
	 * purchaseGG.
	 */
	private static int mChargeKind = 4;
	private static boolean mTESTMode= false;
	private static boolean mFreedownMode = false;
	/**
	 * The host activity's onActivityResult receives the price lookup result under this request
	 * code.
	 */
	public static final int RC_REQUEST_ITEM_PRICE = 46461;

	public static void initialize(Activity a, Handler h, int k, String gameID, boolean TESTMode, boolean FreedownMode) {
		activity = a;
		handler = h;
		mChargeKind = k;
		mGameID = gameID;
		mTESTMode=TESTMode;
		mFreedownMode=FreedownMode;
	}

	/**
	 * Only charge kind 4 supports price lookup; any other kind does nothing.
	 */
	public static void getItemPirce(ArrayList<String> array){
		if (mChargeKind == 4) {
			getItemPriceGG(array);
		}
	}

	public static void purchase(String key, String id, int amount) {
		if (mChargeKind == 4) {
			purchaseGG(key, id, amount);
		}else if (mChargeKind == 1) {
			purchaseSK(key, id, amount);
		}else if (mChargeKind == 2) {
			purchaseKT(key, id, amount);
		}else if (mChargeKind == 3) {
			purchaseLG(key, id, amount);
		}else if (mChargeKind == 5) {
			purchaseSA(key, id, amount);
		}else if (mChargeKind == 6) {
			purchaseNA(key, id, amount);
		}else {
			purchaseGG(key, id, amount);
		}
	}

	public static void purchaseSK(String key, String id, int amount) {
	}

	public static void purchaseKT(String key, String id, int amount) {
	}

	public static void purchaseLG(String key, String id, int amount) {
	}

	public static void purchaseNA(String key, String id, int amount) {
	}

	public static void purchaseSA(String key, String id, int amount) {
	}

	public static void purchaseGG(String key, String id, int amount) {
		// CLEAR_TOP with SINGLE_TOP reuses a GooglePayment already at the top of the task instead
		// of stacking a second one.
		final Intent intent = new Intent(activity, GooglePayment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("key", key);
		intent.putExtra("id", id);
		intent.putExtra("money", amount);
		intent.putExtra("test", mTESTMode);
		intent.putExtra("gameid", mGameID);
		intent.putExtra("freedownmode", mFreedownMode);
		// Posting to the stored handler starts the activity on that handler's thread, so callers
		// on other threads can use this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(intent);
			}
		});

	}

	public static void getItemPriceGG(ArrayList<String> array) {
		final Intent intent = new Intent(activity, GooglePayment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("itemIds", array);
		intent.putExtra("itempirce", true);
		intent.putExtra("test", mTESTMode);
		intent.putExtra("gameid", mGameID);
		intent.putExtra("freedownmode", mFreedownMode);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The result carries a "data" extra holding a JSON object of product id to price,
				// or comes back as RESULT_CANCELED if setup or the query fails.
				activity.startActivityForResult(intent, RC_REQUEST_ITEM_PRICE);
			}
		});
	}

	public static String getPayment() {
		PaymentDatabase db = new PaymentDatabase(activity, mChargeKind);
		PaymentDatabase.PurchaseData purchase = db.queryOrder();
		String result = "";
		// With no stored order the result is "". Otherwise the fields are joined by "|", so id 7,
		// order "A1", product "gem_10", state 0 and createAt 1234 give "7|A1|gem_10|0|1234".
		if( purchase!=null ) {
			result = "" + purchase.id + "|" + purchase.orderId + "|" + purchase.productId + "|" + purchase.state + "|" + purchase.createAt;
		}
		db.close();
		return result;
	}

	public static void confirmPayment(int id) {
		PaymentDatabase db = new PaymentDatabase(activity, mChargeKind);
		db.confirmOrder(id);
		db.close();
	}
}
