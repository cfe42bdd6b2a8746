/*
 * Parses the store's purchase JSON for its product id and purchase token, and keeps the raw JSON
 * and its signature unchanged so they can be handed on as the store sent them.
 */
package com.touchage.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase: the store's purchase JSON and its signature. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// getString throws JSONException when a key is missing, so construction fails and no
		// partial purchase is made.
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
