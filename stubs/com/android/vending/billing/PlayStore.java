// Stand-in for the Google Play store's billing service: it sells the products of
// catalogue.properties, supports version 3 "inapp", and answers unpaid: its purchase screen never
// takes payment, so nothing is ever owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers billing calls from catalogue.properties, where each SKU maps to "price;title", and every
 * answer is a Bundle carrying RESPONSE_CODE, as Google Play's are.
 */
public class PlayStore extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;
	private final Context context;
	private final Properties catalogue = new Properties();

	public PlayStore(Context context) {
		this.context = context;
		try {
			catalogue.load(PlayStore.class.getResourceAsStream("catalogue.properties"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// The type and apiVersion are ignored here, and each detail has only productId, type,
		// price and title, fewer fields than Google Play sends.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String product = catalogue.getProperty(sku);
			if (product != null) {
				String[] priceAndTitle = product.split(";", 2);
				try {
					details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("price", priceAndTitle[0]).put("title", priceAndTitle[1]).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return answer(RESULT_ITEM_UNAVAILABLE);
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle answer = answer(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
