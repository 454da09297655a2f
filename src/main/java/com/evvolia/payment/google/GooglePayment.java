/*
 * Activity that runs one in-app billing request, described by the intent extras PaymentManager
 * sets, and then finishes. With "itempirce" set, it queries the listed product ids and returns
 * their prices as JSON through setResult. Otherwise it consumes every purchase already owned,
 * launches the purchase flow for "id", consumes the new purchase and records it in PaymentDatabase
 * under kind 4. The isPurchaseReady and isPurchaseStart flags track how far the flow has gone, and
 * the consume and alert callbacks use them to decide whether to finish.
 */
package com.evvolia.payment.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.evvolia.payment.PaymentDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GooglePayment extends Activity {
	private static final String TAG = "GooglePayment";
	public static final boolean DEBUG_ON = false;
	public static final boolean PAYMENT_TEST = false;

	static final int RC_REQUEST = 10001;

	private static final String[] TEST_PURCHASE_CODE = {"android.test.purchased", "android.test.canceled",
			"android.test.refunded", "android.test.item_unavailable"};

	// The helper object
	IabHelper mHelper;

	CallbackManager callbackManager;

	//Loading process
	private ProgressDialog mProgressDialog;

	boolean isPurchaseReady = false;
	boolean isPurchaseStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();

		// A missing extra counts as true, so only an explicit false passes "1" to IabHelper.
		if(getIntent().getBooleanExtra("freedownmode",true) == true){
			mHelper = new IabHelper(this, getIntent().getStringExtra("gameid"),"0");
		}else {
			mHelper = new IabHelper(this, getIntent().getStringExtra("gameid"),"1");
		}

		mHelper.enableDebugLogging(DEBUG_ON);

		isPurchaseReady = false;
		isPurchaseStart = false;

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				boolean isItemPirce = getIntent().getBooleanExtra("itempirce", false);
				if (result.isSuccess()) {
					if (isItemPirce) {
						showSpinner();
						ArrayList<String> ids = getIntent().getStringArrayListExtra("itemIds");
						try {
							mHelper.queryInventoryAsync(true, ids, mGotInventoryListener);
						}catch (Exception e){

						}

					} else {
						try {
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}catch (Exception e){

						}

					}
				} else {
					// The alert's OK button finishes the activity. Price mode also sets
					// RESULT_CANCELED first so the caller gets a result.
					complain("Problem setting up in-app billing: " + result);
					if (isItemPirce) {
						setResult(RESULT_CANCELED);
						finish();
					}
					return;
				}


			}
		});
	};
	/**
	 * Replaces any open dialog, and a timer closes the new one after 10 seconds in case no
	 * callback dismisses it.
	 */
	public void showSpinner() {
		dismissSpinner();
		mProgressDialog = ProgressDialog.show(GooglePayment.this, "", "Please Wait", false);
		TimerTask task = new TimerTask() { public void run() { dismissSpinner(); } };
		new Timer().schedule(task, 10000);
	}
	public void dismissSpinner() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			boolean isItemPirce = getIntent().getBooleanExtra("itempirce", false);
			if (result.isFailure()) {
				dismissSpinner();
				complain("Failed to query inventory: " + result);
				if (isItemPirce) {
					setResult(RESULT_CANCELED);
					finish();
				}
				return;
			}

			if (isItemPirce == false) {
				// Owned purchases are consumed asynchronously. Those consumes may still be running
				// when purchaseStart runs, which is why it checks mAsyncInProgress.
				List<Purchase> list = inventory.getAllPurchases();
				Iterator<Purchase> it = list.iterator();
				while(it.hasNext()) {
					Purchase p = it.next();
					try{
						mHelper.consumeAsync(p, mConsumeFinishedListener);
					}catch (Exception e){

					}

				}
				isPurchaseReady = true;
				purchaseStart();
			}else if(isItemPirce == true) {
				dismissSpinner();
				isPurchaseReady = false;
				Intent response = new Intent();
				try {
					// Builds an object mapping each product id to its price string, e.g.
					// {"gem_10":"$0.99"}. If this throws, RESULT_OK is still sent, but without
					// "data".
					Map<String, SkuDetails> detailsInventory = inventory.mSkuMap;

					JSONObject jsonObjectRoot = new JSONObject();
					Set<String> mapKeys = detailsInventory.keySet();

					for(String key : mapKeys){
						jsonObjectRoot.put(key,detailsInventory.get(key).getPrice());
					}
					response.putExtra("data",jsonObjectRoot.toString());
				}catch (Exception e){

				}
				setResult(RESULT_OK, response);
				finish();
			}

		}

	};
	/**
	 * Does nothing until the inventory query has set isPurchaseReady. The payload is the "money"
	 * extra as text, so 1200 becomes "1200" and a missing extra becomes "0".
	 */
	public void purchaseStart() {
		if (isPurchaseReady == false) return;
		if (mHelper == null) return;
		if (mHelper.mAsyncInProgress) {
			// Another async operation is running; retry once after a short delay
			TimerTask task = new TimerTask() { public void run() {
				if (mHelper.mAsyncInProgress == false) {
					String payload = String.valueOf(getIntent().getIntExtra("money",0));
					isPurchaseStart = true;
					try {
						mHelper.launchPurchaseFlow(GooglePayment.this, getIntent().getStringExtra("id"), RC_REQUEST, mPurchaseFinishedListener, payload);
					}catch (Exception e){}
				} else {
					runOnUiThread(new Runnable() { @Override public void run() { complain("please retry!"); } });
				}
			}};
			// Retries only once. If the helper is still busy after 1.5 seconds, the alert runs on
			// the UI thread, and because isPurchaseStart is still false, its OK button finishes
			// without recording an error.
			new Timer().schedule(task, 1500);
		} else {
			String payload = String.valueOf(getIntent().getIntExtra("money",0));
			isPurchaseStart = true;
			try {
				mHelper.launchPurchaseFlow(this, getIntent().getStringExtra("id"), RC_REQUEST, mPurchaseFinishedListener, payload);

			}catch (Exception e){}

		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// isPurchaseStart is already true here, so the alert's OK leads to finishWithError,
			// which records the requested id with state 1.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			// Only a purchase of the requested product is consumed and recorded.
			if (purchase.getSku().equals( getIntent().getStringExtra("id"))) {
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}catch (Exception e){

				}

			}

		}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Exceptions from dispose are swallowed so that destruction always completes.
			if (mHelper != null) mHelper.dispose();
		}catch (Exception e){

		}
		mHelper = null;
	}

	// Listener that's called when we finish consuming purchase
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// Both branches record the product with state 0. The flags only decide, below,
				// whether this consume ends the activity.
				if (isPurchaseReady && isPurchaseStart){
					if (purchase.getDeveloperPayload().equals("") == false) {
						try {
							Integer.parseInt(purchase.getDeveloperPayload());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					PaymentDatabase db = new PaymentDatabase(GooglePayment.this, 4);
					db.updatePurchase(null, purchase.getSku(), 0);
					db.close();
				}else {
					if (purchase.getDeveloperPayload().equals("") == false) {
						try {
							Integer.parseInt(purchase.getDeveloperPayload());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					PaymentDatabase db = new PaymentDatabase(GooglePayment.this, 4);
					db.updatePurchase(null, purchase.getSku(), 0);
					db.close();
				}

				// The activity finishes only when both flags are set. A failed consume in that
				// state finishes without writing to the database.
				if (isPurchaseReady && isPurchaseStart) finish();
			} else if (isPurchaseReady && isPurchaseStart) {
				finish();
			}
		}
	};

	// drop in dev payload verification
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	void complain(String message) {
		alert("" + message);
	}

	void alert(String message) {
		try {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(message);
			bld.setCancelable(false);
			// Every alert ends the activity. Once a purchase flow has started, the end goes
			// through finishWithError.
			bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isPurchaseStart){
								finishWithError();
							}else{
								finish();
							}
						}
					});
			AlertDialog alert = bld.create();
			alert.show();
		}catch (Exception e){

		}
	}

	protected void finishWithError() {
		PaymentDatabase db = new PaymentDatabase(this, 4);
		db.updatePurchase(null, getIntent().getStringExtra("id"), 1);
		db.close();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the result first, and super sees it only if the helper declines it. The
		// callback manager always receives it.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * The back button is ignored, so only the finish paths above close the activity.
	 */
	@Override
	public void onBackPressed() {
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
