// Stand-in for the Tapjoy SDK (no ad service is reached): its log goes to android.util.Log.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
