/*
 * Wraps the Play billing service for one-time products. startSetup binds the service and sets
 * mService once the connection arrives; every other call goes through mService, so setup has to
 * have finished first. queryInventoryAsync and consumeAsync make their remote call on a new thread
 * and post the listener's call to mMainHandler. launchPurchaseFlow opens the store's purchase
 * screen and records the request code and listener; handleActivityResult matches the answer
 * against that record, checks its signature with verifyPurchase and hands on a Purchase. dispose
 * unbinds the connection.
 */
package com.touchage.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing, version 3, for one-time ("inapp") products, over Google Play's billing service.
 * Async work runs off the main thread; every listener is called on the main thread.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 are the billing service's own response codes; the negative codes are this
	 * helper's, and they lie outside the service's range.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	// The app's base64 X.509 public key, which every purchase signature is checked against.
	private final String mSignatureBase64;
	/**
	 * Listeners of the async calls are posted here, so they run on the main thread and not on the
	 * worker thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener describe the one pending purchase flow; a second launch
	 * overwrites them.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context means the bind in startSetup and the unbind in dispose
		// use the same context, and no activity is held.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public IInAppBillingService getService() {
		return mService;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// These callbacks arrive later on the main thread; onServiceConnected sets mService before
		// it reports setup, so listeners may call the other methods from there.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mService stays null until the system reconnects.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// The service's code is passed on unchanged: 0 makes the result a success, and
					// any other code makes isFailure true.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		logDebug("Starting in-app billing setup.");
		// The intent names its package explicitly, since Android refuses implicit service intents
		// in bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so failure is reported
		// right away on the caller's thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// The check lets dispose run before startSetup or a second time.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// A null continuation token asks for the first set of owned purchases.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					result = new IabResult(response, "Inventory refresh.");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel, and index i pairs a purchase with its
						// signature. A failed check sets the result to -1003, but purchases that
						// pass stay in inv, and later items never reset the result. For example,
						// with three items where the second fails, inv holds two and the result is
						// -1003.
						for (int i = 0; i < purchases.size(); i++) {
							if (verifyPurchase(purchases.get(i), signatures.get(i))) {
								inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
							} else {
								result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
							}
						}
					}
				} catch (RemoteException | JSONException e) {
					// A JSONException from Purchase ends the loop; inv keeps what was added before
					// it.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			logDebug("Constructing buy intent for " + sku);
			// The empty string is the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A refusal, such as an item already owned, is reported at once with a null purchase,
			// and the listener is not stored.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// These are stored before the screen starts, so that handleActivityResult can
			// recognise the answer.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The answer comes back through the activity's onActivityResult, which has to pass it
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException | RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase flow: " + e), null);
		}
	}

	/** Returns false when the result is not the answer to the pending purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// This is also false when no flow is pending, for example on a second answer with the same
		// code.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener before calling it means each flow is answered only once.
		mPurchaseListener = null;
		// A canceled purchase screen may answer with no data.
		Intent answer = data == null ? new Intent() : data;
		// A missing code counts as OK, which leaves resultCode to decide. A cancel with null data
		// gets an empty intent and response 0, then ends as USER_CANCELLED.
		int response = answer.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = answer.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = answer.getStringExtra("INAPP_DATA_SIGNATURE");
		logDebug("Purchase result " + resultCode + ", response " + response + ": " + purchaseData);
		// The checks run in order: the activity result first, then the service code, then the
		// signature, then the JSON parse.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, dataSignature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase is consumed by its token; the service's response is passed
					// through, and 0 means it was consumed.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Checks a SHA1withRSA signature over the purchase data against the app's public key. */
	boolean verifyPurchase(String purchaseData, String dataSignature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from base64 and parsed as an X.509 RSA public key on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(dataSignature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * Messages are written only after enableDebugLogging(true).
	 */
	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
