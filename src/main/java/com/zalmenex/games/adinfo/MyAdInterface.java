package com.zalmenex.games.adinfo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Map;

/** An ad network's adapter: the ad manager hands the game's ad calls and lifecycle on to it. */
public interface MyAdInterface {
	void onCreate(Bundle savedInstanceState, Activity instance, LinearLayout adLinearLayout, Map<String, Object> map);

	void onPlayerLoginSucc(Activity instance, String playerIdString);

	void onStart(Activity instance);

	void onDestroy(Activity instance);

	void onStop(Activity instance);

	void onPause(Activity instance);

	void onResume(Activity instance);

	// Type 0 is the offer wall, 1 a display ad and 2 a fullscreen ad.
	void showAd(int adType, Activity instance, LinearLayout adLinearLayout);

	void hideAd(int adType, Activity instance, LinearLayout adLinearLayout);
}
