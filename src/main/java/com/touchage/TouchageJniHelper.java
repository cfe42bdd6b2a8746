package com.touchage;

/** The calls into the native game, implemented by libcocos2dcpp. */
public class TouchageJniHelper {
	// result is 1 for a consumed purchase and 2 for a failed consume.
	public static native void nativeCallBuyGold(int result, String pId, String purchaseData, String dataSignature);

	public static native void nativeGetFreeGoldSucc(int num, String info);
}
