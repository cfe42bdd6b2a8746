// Stand-in for the cocos2d-x engine's helper: the engine's user defaults are the app's
// SharedPreferences, and each value stored is logged through android.util.Log.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {
	public static final String PREFS_NAME = "Cocos2dxPrefsFile";
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void setIntegerForKey(String key, int value) {
		Log.i("Cocos2dxHelper", "setIntegerForKey " + key + " " + value);
		sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
