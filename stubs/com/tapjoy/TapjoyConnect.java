// Stand-in for the Tapjoy SDK (no ad service is reached): the points balance is kept in memory,
// earnTapPoints stands for Tapjoy's server crediting earned points, each ad view opens and closes
// at once, and every call is logged through android.util.Log.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Hashtable;

/**
 * Each requestTapjoyConnect replaces the shared instance with one at a zero balance;
 * getTapjoyConnectInstance is null before the first.
 */
public class TapjoyConnect {
	public static final String TAG = "TapjoyConnect";
	public static final String CURRENCY = "Tap Points";
	public static final int VIEW_OFFER_WALL = 0, VIEW_FULLSCREEN_AD = 1;
	public static final int DISPLAY_AD_WIDTH = 320, DISPLAY_AD_HEIGHT = 50;
	private static TapjoyConnect instance;
	private int points;
	private TapjoyEarnedPointsNotifier earnedPointsNotifier;
	private TapjoyViewNotifier viewNotifier;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
		Log.i(TAG, "requestTapjoyConnect " + appId);
		instance = new TapjoyConnect();
		// Success here depends only on a non-empty appId and secretKey, where the real SDK reports
		// the outcome of contacting Tapjoy's servers.
		if (appId != null && !appId.isEmpty() && secretKey != null && !secretKey.isEmpty()) {
			notifier.connectSuccess();
		} else {
			notifier.connectFail();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	/** Tapjoy's server credits points that the player earned. */
	public void earnTapPoints(int amount) {
		Log.i(TAG, "earnTapPoints " + amount);
		points += amount;
		if (earnedPointsNotifier != null) {
			earnedPointsNotifier.earnedTapPoints(amount);
		}
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		Log.i(TAG, "getTapPoints " + points);
		notifier.getUpdatePoints(CURRENCY, points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		Log.i(TAG, "spendTapPoints " + amount);
		if (amount > points) {
			notifier.getSpendPointsResponseFailed("Balance too low: " + points);
			return;
		}
		points -= amount;
		notifier.getSpendPointsResponse(CURRENCY, points);
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		Log.i(TAG, "showOffers");
		notifier.getOffersResponse();
		showView(VIEW_OFFER_WALL);
	}

	public void getDisplayAd(Activity activity, TapjoyDisplayAdNotifier notifier) {
		Log.i(TAG, "getDisplayAd");
		// The ad is an empty 320 by 50 WebView, where the real SDK loads an ad into it.
		WebView adView = new WebView(activity);
		adView.setLayoutParams(new ViewGroup.LayoutParams(DISPLAY_AD_WIDTH, DISPLAY_AD_HEIGHT));
		notifier.getDisplayAdResponse(adView);
	}

	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
		Log.i(TAG, "getFullScreenAd");
		notifier.getFullScreenAdResponse();
	}

	public void showFullScreenAd() {
		Log.i(TAG, "showFullScreenAd");
		showView(VIEW_FULLSCREEN_AD);
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
		Log.i(TAG, "enableDisplayAdAutoRefresh " + enable);
	}

	public void setUserID(String userId) {
		Log.i(TAG, "setUserID " + userId);
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "actionComplete " + actionId);
	}

	public void appPause() {
		Log.i(TAG, "appPause");
	}

	public void appResume() {
		Log.i(TAG, "appResume");
	}

	// The stand-in's views have no player to close them: each closes as soon as it opens.
	private void showView(int viewType) {
		if (viewNotifier != null) {
			viewNotifier.viewWillOpen(viewType);
			viewNotifier.viewDidOpen(viewType);
			viewNotifier.viewWillClose(viewType);
			viewNotifier.viewDidClose(viewType);
		}
	}
}
