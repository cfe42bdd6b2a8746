/*
 * Parses a product's id and price from the store's JSON; a missing key throws JSONException.
 */
package com.touchage.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store gives them. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
