package com.evvolia.payment.google;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as the billing service describes them in JSON. */
public class SkuDetails {
	final String mSku;
	final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
