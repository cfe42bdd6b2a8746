package com.touchage;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity over the engine's. The native game calls thirdpartOpt for the platform's
 * services and onPlayerLoginSucc once its player has logged in.
 */
public abstract class TouchageActivity extends Cocos2dxActivity {
	public abstract String thirdpartOpt(int type, String params);

	public abstract void onPlayerLoginSucc(String uuid);

	public void openExtWebUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
