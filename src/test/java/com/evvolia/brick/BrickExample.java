/*
 * Starts BrickActivity, binds BillingStore with the catalogue read from -Dcatalogue, and then
 * handles each command in turn. Native messages go through mxPlayGameMessage, and payment calls go
 * to PaymentManager. After startup and after every command, answerScreens repeatedly runs the main
 * looper and answers each screen that was started for a result. It stops only when none is left,
 * then prints and clears the collected native messages. The lastDialog field is shared by
 * printSeen and pressOk, so that each dialog is printed once and only a dialog that is still
 * showing gets pressed.
 */
package com.evvolia.brick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.evvolia.payment.PaymentManager;
import com.evvolia.payment.google.GooglePayment;
import com.evvolia.util.ShadowNativeMethods;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Starts BrickActivity under Robolectric with the stand-ins and plays the native layer. Each element
 * of -Dcommands (a JSON array) goes to mxPlayGameMessage: a string as it is, an object as its JSON
 * text. An object with "payment" calls PaymentManager as native code does: getItemPirce ("ids"),
 * purchase ("id", "amount"), getPayment, confirmPayment ("id"). Screens are answered as a player
 * would: sign-in with -Daccount (empty: cancelled), Play Games screens closed with -DscreenResult
 * (default -1, OK), the purchase screen cancelled, as nothing here pays. The billing store sells
 * -Dcatalogue. Prints each reply, what the player saw, and each message that reached native.
 * Run: mvn -q test -Dtest=BrickExample -Dcommands='[{"command":"googlelogin"}]'
 */
@RunWith(RobolectricTestRunner.class)
public class BrickExample {
	BrickActivity activity;
	AlertDialog lastDialog;

	@Test
	public void run() throws Exception {
		// setup() runs onCreate, which creates BrickActivity.listener and initializes
		// PaymentManager before any command is sent.
		activity = Robolectric.buildActivity(BrickActivity.class).setup().get();
		BillingStore store = new BillingStore(activity.getApplication());
		// The default catalogue sells gem_10 and gem_50. Keys are SKUs and values are price
		// strings.
		JSONObject catalogue = new JSONObject(System.getProperty("catalogue", "{\"gem_10\":\"$0.99\",\"gem_50\":\"$3.99\"}"));
		for (Iterator<String> it = catalogue.keys(); it.hasNext();) {
			String sku = it.next();
			store.catalogue.put(sku, catalogue.getString(sku));
		}
		// Routes bindService for the Play Store billing component to store.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingStore"), store);
		System.out.println("started BrickActivity");
		answerScreens();

		JSONArray commands = new JSONArray(System.getProperty("commands", "[]"));
		for (int i = 0; i < commands.length(); i++) {
			Object command = commands.get(i);
			// A string element is sent as it is, and any other element as its JSON text via
			// toString.
			if (command instanceof JSONObject && ((JSONObject) command).has("payment")) {
				System.out.println("> PaymentManager " + command);
				String answer = payment((JSONObject) command);
				// Only getPayment returns text. The other calls print no reply.
				if (answer != null) {
					System.out.println("< \"" + answer + "\"");
				}
			} else {
				System.out.println("> " + command);
				System.out.println("< " + BrickActivity.listener.mxPlayGameMessage(command.toString()));
			}
			answerScreens();
		}
	}

	String payment(JSONObject command) throws Exception {
		String call = command.getString("payment");
		if (call.equals("getItemPirce")) {
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < command.getJSONArray("ids").length(); i++) {
				ids.add(command.getJSONArray("ids").getString(i));
			}
			PaymentManager.getItemPirce(ids);
		} else if (call.equals("purchase")) {
			// optInt gives 0 when "amount" is missing.
			PaymentManager.purchase("key", command.getString("id"), command.optInt("amount"));
		} else if (call.equals("getPayment")) {
			return PaymentManager.getPayment();
		} else if (call.equals("confirmPayment")) {
			PaymentManager.confirmPayment(command.getInt("id"));
		}
		return null;
	}

	/** Runs what was posted, answers each screen the program opened, and prints what reached native. */
	void answerScreens() throws Exception {
		// It loops because answering one screen can open the next one. The loop ends when the
		// for-result queue is empty.
		while (true) {
			idle();
			printSeen();
			IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			if (request == null) {
				break;
			}
			answer(request);
		}
		// Messages collect in ShadowNativeMethods and are cleared after printing, so each one is
		// printed once.
		for (String message : ShadowNativeMethods.messages) {
			System.out.println("  native <- " + message);
		}
		ShadowNativeMethods.messages.clear();
	}

	void answer(IntentForResult request) throws Exception {
		Intent intent = request.intent;
		if (GoogleSignInClient.ACTION_SIGN_IN.equals(intent.getAction())) {
			String account = System.getProperty("account", "player@example.com");
			System.out.println("  sign-in screen: " + (account.isEmpty() ? "cancelled" : account));
			// An empty account cancels the sign-in with null data. Otherwise the account name goes
			// back as the sign-in result.
			Intent result = account.isEmpty() ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
			shadowOf(activity).receiveResult(intent, account.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		} else if (isGooglePayment(intent)) {
			GooglePayment payment = runGooglePayment(intent);
			IntentSenderRequest screen = shadowOf(payment).getLastIntentSenderRequest();
			// Only a purchase flow opens a purchase screen. A price request has none, so it skips
			// straight to returning the result.
			if (screen != null) {
				System.out.println("  purchase screen: cancelled, nothing here pays");
				shadowOf(payment).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
				idle();
				printSeen();
				pressOk();
			}
			// Only price requests send GooglePayment's result back to BrickActivity.
			if (request.requestCode == PaymentManager.RC_REQUEST_ITEM_PRICE) {
				shadowOf(activity).receiveResult(intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
			}
		} else if (!BillingStore.ACTION_PURCHASE.equals(intent.getAction())) {
			// -1 is the value of Activity.RESULT_OK.
			int result = Integer.parseInt(System.getProperty("screenResult", "-1"));
			System.out.println("  screen " + intent.getAction() + ": closed with " + result);
			shadowOf(activity).receiveResult(intent, result, null);
		}
	}

	boolean isGooglePayment(Intent intent) {
		return intent.getComponent() != null && intent.getComponent().getClassName().equals(GooglePayment.class.getName());
	}

	GooglePayment runGooglePayment(Intent intent) {
		System.out.println("  GooglePayment started");
		GooglePayment payment = Robolectric.buildActivity(GooglePayment.class, intent).setup().get();
		idle();
		printSeen();
		return payment;
	}

	void pressOk() {
		// Presses only the dialog printSeen recorded last, and only while it is still showing.
		if (lastDialog != null && lastDialog.isShowing()) {
			lastDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
		}
	}

	void printSeen() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The identity check keeps a dialog that was already printed from being printed again.
		if (dialog != null && dialog != lastDialog) {
			lastDialog = dialog;
			System.out.println("  dialog: " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			// The reset stops the same toast from being printed on the next pass.
			ShadowToast.reset();
		}
	}

	static void idle() {
		// Runs everything queued on the main looper, including the result runnables that IabHelper
		// posts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
