/*
 * Runs the billing and payment path under Robolectric, with BillingStore bound as the Play Store
 * billing service and its catalogue deciding which SKUs have prices. Each test drives
 * PaymentManager or the native message entry point, runs GooglePayment from the intent it
 * produced, and answers its purchase screen or dialog. Finally it checks what reached native, what
 * the store still owns, and what PaymentDatabase reports through getPayment.
 */
package com.evvolia.brick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.evvolia.payment.PaymentDatabase;
import com.evvolia.payment.PaymentManager;
import com.evvolia.payment.google.GooglePayment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BillingTest extends BrickTestBase {
	BillingStore store;

	/**
	 * The registered component makes IabHelper's bindService reach store. catalogue maps SKU to
	 * price, and owned maps token to purchase JSON.
	 */
	void openStore() {
		store = new BillingStore(activity.getApplication());
		store.catalogue.put("gem_10", "$0.99");
		store.catalogue.put("gem_50", "$3.99");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingStore"), store);
	}

	static String purchaseJson(String sku, String token) throws Exception {
		// Builds JSON in the shape that Purchase reads: productId, purchaseToken and
		// developerPayload.
		return new JSONObject().put("productId", sku).put("purchaseToken", token).put("developerPayload", "1200").toString();
	}

	/** The item prices that reached native inside the onsetdata envelope. */
	JSONObject pricesSentToNative() throws Exception {
		// The prices are nested twice as JSON text: the last native message holds ret_msg, and
		// ret_msg holds setdatacom and value.
		JSONObject setData = new JSONObject(new JSONObject(natives.get(natives.size() - 1)).getString("ret_msg"));
		assertEquals("setitemprice", setData.getString("setdatacom"));
		return new JSONObject(setData.getString("value"));
	}

	/** Runs GooglePayment as Android would, from the intent that PaymentManager started. */
	GooglePayment runGooglePayment(Intent intent) {
		// setup() runs create, start and resume. idle() then runs what IabHelper posted to the
		// main looper.
		GooglePayment payment = Robolectric.buildActivity(GooglePayment.class, intent).setup().get();
		idle();
		return payment;
	}

	GooglePayment startPurchase(String sku) {
		PaymentManager.purchase("key", sku, 1200);
		idle();
		// Purchases are started without a request code, so their intent comes from
		// getNextStartedActivity and not from the for-result queue.
		return runGooglePayment(shadowOf(activity).getNextStartedActivity());
	}

	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	@Test
	public void reqitempriceSendsKnownPrices() throws Exception {
		openStore();
		// gem_unknown is not in the catalogue, so only gem_50 reaches native. The synchronous
		// reply is just "{}".
		assertEquals("{}", send("{\"command\":\"reqitemprice\",\"pids\":\"[{\\\"pid\\\":\\\"gem_50\\\"},{\\\"pid\\\":\\\"gem_unknown\\\"}]\"}"));
		assertEquals("{\"gem_50\":\"$3.99\"}", pricesSentToNative().toString());
	}

	@Test
	public void getItemPirceGoesThroughGooglePaymentToNative() throws Exception {
		openStore();
		PaymentManager.getItemPirce(new ArrayList<String>(Arrays.asList("gem_10", "gem_50")));
		idle();
		// Prices travel back through an activity result with RC_REQUEST_ITEM_PRICE.
		// BrickActivity.onActivityResult forwards that result to the listener's handler.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaymentManager.RC_REQUEST_ITEM_PRICE, request.requestCode);

		GooglePayment payment = runGooglePayment(request.intent);
		assertTrue(payment.isFinishing());
		// Hands GooglePayment's result intent back to BrickActivity, which is the step that brings
		// the prices to native code.
		shadowOf(activity).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		idle();
		JSONObject prices = pricesSentToNative();
		assertEquals("$0.99", prices.getString("gem_10"));
		assertEquals("$3.99", prices.getString("gem_50"));
	}

	@Test
	public void purchaseConsumesAndRecordsTheItem() throws Exception {
		openStore();
		GooglePayment payment = startPurchase("gem_10");
		IntentSenderRequest screen = shadowOf(payment).getLastIntentSenderRequest();
		assertNotNull(screen);

		// The test, not the store, pays: it owns the purchase and answers the purchase screen.
		store.owned.put("token-1", purchaseJson("gem_10", "token-1"));
		// Answers the purchase screen the way the billing app does: RESPONSE_CODE 0 together with
		// the purchase JSON.
		shadowOf(payment).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", store.owned.get("token-1")));
		idle();
		// An empty owned map shows that the purchase was consumed in the store.
		assertTrue(store.owned.isEmpty());
		assertTrue(payment.isFinishing());
		// getPayment gives id|orderId|productId|state|createAt. Here orderId is null and state 0
		// means paid.
		assertTrue(PaymentManager.getPayment().matches("1\\|null\\|gem_10\\|0\\|\\d+"));
	}

	@Test
	public void getPaymentGivesOldestUnconfirmedOrderOfTheStore() {
		// Kind 4 is what BrickActivity passes to PaymentManager.initialize, so getPayment reads
		// these rows. Their ids are 1 and 2, and the kind-1 row gets id 3.
		PaymentDatabase googlePlay = new PaymentDatabase(activity, 4);
		googlePlay.updatePurchase("order-a", "gem_10", 0);
		googlePlay.updatePurchase("order-b", "gem_50", 1);
		googlePlay.close();
		PaymentDatabase otherStore = new PaymentDatabase(activity, 1);
		otherStore.updatePurchase("order-c", "gem_10", 0);
		otherStore.close();

		String first = PaymentManager.getPayment();
		assertTrue(first, first.startsWith("1|order-a|gem_10|0|"));
		PaymentManager.confirmPayment(1);
		assertTrue(PaymentManager.getPayment().startsWith("2|order-b|gem_50|1|"));
		// Id 3 belongs to kind 1, so nothing changes and order-b, id 2, is still the oldest
		// pending order.
		PaymentManager.confirmPayment(3);
		assertTrue(PaymentManager.getPayment().startsWith("2|"));
		PaymentManager.confirmPayment(2);
		assertEquals("", PaymentManager.getPayment());
		assertTrue(new PaymentDatabase(activity, 1).queryOrder().orderId.equals("order-c"));
	}

	@Test
	public void withoutBillingServiceNothingIsPricedOrBought() {
		// Without openStore no billing service binds, so no prices reach native at all.
		send("{\"command\":\"reqitemprice\",\"pids\":\"[{\\\"pid\\\":\\\"gem_10\\\"}]\"}");
		assertTrue(natives.isEmpty());

		PaymentManager.getItemPirce(new ArrayList<String>(Collections.singletonList("gem_10")));
		idle();
		GooglePayment payment = runGooglePayment(shadowOf(activity).getNextStartedActivityForResult().intent);
		// A failed setup makes GooglePayment finish with RESULT_CANCELED and show the
		// setup-problem dialog.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Problem setting up in-app billing"));
	}

	@Test
	public void cancelledOrUnknownPurchaseRecordsFailure() {
		openStore();
		GooglePayment payment = startPurchase("gem_50");
		IntentSenderRequest screen = shadowOf(payment).getLastIntentSenderRequest();
		// A cancelled screen is recorded as state 1, failed, under the SKU that was asked for.
		shadowOf(payment).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
		idle();
		pressOk();
		assertTrue(payment.isFinishing());
		assertTrue(PaymentManager.getPayment().startsWith("1|null|gem_50|1|"));
		PaymentManager.confirmPayment(1);

		// The store refuses an unknown SKU, so the error dialog shows and no purchase screen
		// opens.
		payment = startPurchase("gem_unknown");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing"));
		pressOk();
		assertTrue(PaymentManager.getPayment().startsWith("2|null|gem_unknown|1|"));
	}

	@Test
	public void leftoverPurchaseIsConsumedBeforeTheFlow() throws Exception {
		openStore();
		// A purchase left from earlier is consumed and recorded as paid, state 0, before the new
		// flow begins.
		store.owned.put("token-old", purchaseJson("gem_50", "token-old"));
		GooglePayment payment = startPurchase("gem_10");
		assertTrue(store.owned.isEmpty());
		assertTrue(PaymentManager.getPayment().startsWith("1|null|gem_50|0|"));

		// The flow waits for the consume and starts on a timer.
		for (int i = 0; i < 100 && shadowOf(payment).getLastIntentSenderRequest() == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(shadowOf(payment).getLastIntentSenderRequest());
	}
}
