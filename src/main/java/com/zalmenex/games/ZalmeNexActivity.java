package com.zalmenex.games;

import android.app.Activity;
import android.widget.LinearLayout;

import com.zalmenex.games.adinfo.MyAdInterface;
import com.zalmenex.games.adinfo.TapJoyAdActivity;

import java.util.Map;

/**
 * The ad manager, one for the app. It hands the game's ad calls and the activity's lifecycle on to
 * the current ad network's adapter. Tapjoy, platform 0, is the only network with an adapter; the
 * other networks of the ad info map are left alone.
 */
public class ZalmeNexActivity {
	private static ZalmeNexActivity instance = null;
	private Activity activity;
	private ZalmeNexListener listener;
	private LinearLayout adLinearLayout;
	private MyAdInterface curAd;
	private int curPlatForm;

	public static ZalmeNexActivity getInstance() {
		if (instance == null) {
			instance = new ZalmeNexActivity();
		}
		return instance;
	}

	/**
	 * adInfo maps each ad network's name to the map of its ids. curPlatForm is the current
	 * platform's number; no adapter reads the last argument.
	 */
	@SuppressWarnings("unchecked")
	public void init(Activity activity, ZalmeNexListener listener, LinearLayout adLinearLayout, Map<String, Object> adInfo, int curPlatForm, int option) {
		this.activity = activity;
		this.listener = listener;
		this.adLinearLayout = adLinearLayout;
		this.curPlatForm = curPlatForm;
		curAd = new TapJoyAdActivity();
		curAd.onCreate(null, activity, adLinearLayout, (Map<String, Object>) adInfo.get("tapjoy"));
	}

	public int getCurPlatForm() {
		return curPlatForm;
	}

	public void showAd(int adType) {
		curAd.showAd(adType, activity, adLinearLayout);
	}

	public void hideAd(int adType) {
		curAd.hideAd(adType, activity, adLinearLayout);
	}

	public void onPlayerLoginSucc(Activity instance, String uuid) {
		curAd.onPlayerLoginSucc(instance, uuid);
	}

	public void onStart(Activity instance) {
		curAd.onStart(instance);
	}

	public void onStop(Activity instance) {
		curAd.onStop(instance);
	}

	public void onPause(Activity instance) {
		curAd.onPause(instance);
	}

	public void onResume(Activity instance) {
		curAd.onResume(instance);
	}

	public void onDestroy(Activity instance) {
		curAd.onDestroy(instance);
	}

	/** Hands the gold that an ad earned to the game. */
	public static void getFreeGoldSucc(int num) {
		instance.listener.getFreeGoldSucc(num);
	}
}
