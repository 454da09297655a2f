/*
 * Reads a purchase's SKU, token and payload with optString, so a missing key gives an empty
 * string, while text that is not JSON throws JSONException.
 */
package com.evvolia.payment.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service describes it in JSON. */
public class Purchase {
	final String mSku;
	final String mToken;
	final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
