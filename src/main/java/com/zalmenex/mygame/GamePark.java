/*
 * Hosts a cocos2d-x game surface and connects the game to Google Play in-app billing, an ad SDK
 * and a rating dialog. Callers pass an integer type code to thirdpartOpt: 0 sets up billing, 1
 * registers product ids, 2 returns cached prices, 3 starts a purchase, and the 100s and 1000 route
 * ad and rating requests to adHandler. Setup success sets iap_is_ok. Price requests that arrive
 * before that set needGetPrice, and the setup listener replays them once. A successful purchase is
 * consumed at once, and the consume result reaches the game through buyGoldCallBack on the GL
 * thread. Type 0 must run before type 3 can launch anything.
 */
package com.zalmenex.mygame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.zalmenex.games.ZalmeNexActivity;
import com.zalmenex.games.ZalmeNexListener;
import com.touchage.TouchageActivity;
import com.touchage.TouchageJniHelper;
import com.touchage.util.IabHelper;
import com.touchage.util.IabResult;
import com.touchage.util.Inventory;
import com.touchage.util.Purchase;
import com.touchage.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;

public class GamePark extends TouchageActivity implements ZalmeNexListener {
	/**
	 * Static handle set in onCreate; buyGoldCallBack, getFreeGoldSucc and adHandler reach the
	 * activity through it, so they depend on onCreate having run first.
	 */
	public static GamePark instance = null;
	private static Bundle sInstanceState;
	static final String TAG = "cocos2d-x debug info";
	// 谷歌支付 逻辑
	static ArrayList<SkuDetails> productList = null;
	/**
	 * Product ids from type 1, replaced on each such call; used both as the price query and as the
	 * order in which owned purchases are searched for consumption.
	 */
	static ArrayList<String> productIdList = null;

	private IInAppBillingService billingservice;
	IabHelper mHelper;

	// 需要请求支付价格
	private boolean needGetPrice = false;
	public boolean needSyncPlayerInfo = false;
	// 该变量确定google play是否成功初始化
	private boolean iap_is_ok = false;
	/**
	 * Request code for launchPurchaseFlow; onActivityResult gives results to mHelper, which
	 * consumes the ones belonging to its purchase flow.
	 */
	static final int RC_REQUEST = 10001;

	static LinearLayout adLinearLayout;
	static ZalmeNexActivity adInstance = null;

	static {
		// Loads the native game library when the class is loaded, before any activity instance
		// exists, so the native callbacks in TouchageJniHelper can resolve.
		System.loadLibrary("cocos2dcpp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstanceState = savedInstanceState;
		instance = this;
		// Full-screen layout added over the existing content, giving the ad SDK a layer of its own
		// to place its views in.
		adLinearLayout = new LinearLayout(GamePark.this);
		addContentView(adLinearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		Map<String, Object> mapInfo = getAdInfoMap();
		adInstance = ZalmeNexActivity.getInstance();
		// The activity is passed twice, as context and as the ZalmeNexListener it implements, so
		// the ad SDK can call onPlayerLoginSucc and getFreeGoldSucc back here.
		adInstance.init(GamePark.this, GamePark.this, adLinearLayout, mapInfo, 0, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			logDebug(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Nulling after dispose makes any later onActivityResult skip the helper and fall through
		// to super.
		mHelper = null;

		logDebug(TAG, "adInstance onDestroy");
		adInstance.onDestroy(instance);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Arguments are red, green, blue, alpha, depth and stencil bits: an RGB565 colour buffer
		// with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	/**
	 * Result 1 means the purchase was consumed and 2 means consumption failed; the native call is
	 * queued with runOnGLThread so it runs on the GL thread rather than the billing callback's
	 * thread.
	 */
	public static void buyGoldCallBack(final int result, final String pId, final String purchaseData, final String dataSignature) {
		GamePark.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				logDebug(TAG, "buy Gold call back " + result + "----" + pId + "purchaseData " + purchaseData + "--dataSignature" + dataSignature);
				TouchageJniHelper.nativeCallBuyGold(result, pId, purchaseData, dataSignature);
			}

		});
	}

	@Override
	public String thirdpartOpt(final int type, final String params) {
		// Type 0: params is the billing key. Setup is asynchronous. On success the inventory is
		// queried so owned purchases get consumed, and any deferred price fetch runs on a new
		// thread, because getPrice makes a blocking remote call.
		if (type == 0) {
			// params carries the base64-encoded public key
			mHelper = new IabHelper(this, params);

			mHelper.enableDebugLogging(true);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						return;
					}
					iap_is_ok = true;

					// Hooray, IAB is fully set up. Now, let's get an inventory
					// of stuff we own.
					mHelper.queryInventoryAsync(mGotInventoryListener);
					logDebug(TAG, "Setup successful. Querying inventory.");
					if (needGetPrice) {
						needGetPrice = false;
						new Thread(new Runnable() {
							@Override
							public void run() {
								getPrice();
							}

						}).start();
					}
				}
			});
		} else if (type == 1) {
			// For example "gold1;gold2" becomes ["gold1", "gold2"]; prices are fetched now if
			// billing is ready, otherwise deferred to setup.
			String[] pList = params.split(";");
			productIdList = new ArrayList<String>();
			for (String s : pList) {
				productIdList.add(s);
			}
			if (iap_is_ok) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						getPrice();
					}

				}).start();
			} else {
				needGetPrice = true;
			}
			return "";
		} else if (type == 2) {
			// Type 2 returns cached prices, e.g. two products give "gold1:$0.99;gold2:$1.99;".
			// When nothing is cached it returns "" and starts or defers a fetch, so callers need
			// to ask again later.
			String text = "";
			if (productList != null) {
				for (SkuDetails product : productList) {
					text += product.getSku() + ":" + product.getPrice();
					text += ";";
				}
			} else if (iap_is_ok) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						getPrice();
					}

				}).start();
			} else {
				needGetPrice = true;
			}
			return text;
		} else if (type == 3) {
			// Type 3: params is a product id. The purchase is posted to iapHandler so the flow is
			// launched from the handler's thread. Without cached prices it only fetches them and
			// starts no purchase, and before setup it does nothing.
			if (iap_is_ok) {
				if (productList != null) {
					Message message = new Message();
					message.what = 2;
					message.obj = params;
					iapHandler.sendMessage(message);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							getPrice();
						}

					}).start();
				}
			}
		}
		// ad

		else if (type == 100) {
			logDebug(TAG, "adInstance showAd 0");
			// Ad show and hide requests are posted to adHandler instead of calling the SDK here;
			// type 104 is the one ad query answered at once.
			adHandler.sendEmptyMessage(type);
		} else if (type == 101) {
			logDebug(TAG, "adInstance showAd 1");
			adHandler.sendEmptyMessage(type);
		} else if (type == 102) {
			logDebug(TAG, "adInstance showAd 2");
			adHandler.sendEmptyMessage(type);
		} else if (type == 103) {
			logDebug(TAG, "adInstance hideAd");
			adHandler.sendEmptyMessage(type);
		} else if (type == 104) {
			return "" + adInstance.getCurPlatForm();

		} else if (type == 200) {
			adHandler.sendEmptyMessage(type);
		} else if (type == 201) {
			adHandler.sendEmptyMessage(type);
		}

		// rate
		else if (type == 1000) {
			Message message = new Message();
			message.what = type;
			message.obj = params;
			adHandler.sendMessage(message);
		}

		// Types without an earlier return, including 0, 3, the ad codes and 1000, all yield "".
		return "";
	}

	/**
	 * Blocking query of product details for productIdList. productList is replaced only when
	 * DETAILS_LIST is present, and entries whose JSON fails to parse are skipped, so the list can
	 * be shorter than the id list.
	 */
	private void getPrice() {
		if (iap_is_ok) {
			billingservice = mHelper.getService();
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", productIdList);
			try {
				Bundle skuDetails = billingservice.getSkuDetails(IabHelper.API_VERSION, this.getPackageName(), IabHelper.ITEM_TYPE_INAPP, querySkus);
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				if (responseList != null) {
					productList = new ArrayList<SkuDetails>();
					for (String thisResponse : responseList) {
						try {
							SkuDetails d = new SkuDetails(thisResponse);
							GamePark.logDebug(TAG, "SkuDetails Info: " + d.getSku() + ", price: " + d.getPrice());
							productList.add(d);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			logDebug(TAG, "Query inventory was successful.");

			// Consume the first owned product from the known product list.
			if (productIdList == null || productIdList.size() == 0)
				return;
			for (String sku : productIdList) {
				Purchase pur = inventory.getPurchase(sku);
				if (pur != null) {
					mHelper.consumeAsync(pur, mConsumeFinishedListener);
					return;
				}
			}
		}
	};
	/**
	 * Success is not reported here: the purchase is consumed first, and the game hears of it only
	 * from mConsumeFinishedListener.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			GamePark.logDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}

			GamePark.logDebug(TAG, "Purchase successful." + purchase.getSku());
			GamePark.logDebug(TAG, "consumeAsync." + purchase.getSku());
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Both branches pass the original JSON and signature along with result 1 or 2, so the game
		// receives the purchase data whether or not consumption succeeded.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			GamePark.logDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// successfully consumed, so report the purchase to the game
				GamePark.logDebug(TAG, "OnConsumeFinishedListener." + purchase.getSku());
				GamePark.buyGoldCallBack(1, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
			} else {
				complain("Error while consuming: " + result);
				GamePark.buyGoldCallBack(2, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	};

	/**
	 * Used by every billing failure path: logs the error and shows it in a dialog with a single OK
	 * button.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		GamePark.logDebug(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Only message 2, a purchase request, is handled; iap_is_ok is checked again because setup
	 * state can change between posting and handling.
	 */
	Handler iapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (iap_is_ok) {
					String pId = (String) msg.obj;
					mHelper.launchPurchaseFlow(GamePark.this, pId, RC_REQUEST, mPurchaseFinishedListener);
				} else {
					showMessage("提示", "Google Play初始化失败,当前无法进行支付，请确定您所在地区支持Google Play支付或重启游戏再试！");
				}
				break;
			}
		}
	};

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(GamePark.this).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}

	// Debug logging is disabled.
	protected static void logDebug(String tag, String msg) {
	}

	@Override
	public void onPlayerLoginSucc(String uuid) {

		Log.v(TAG, "on player login succ " + uuid);
		// A new table replaces the old one on each login and holds only the uuid under
		// "accountname".
		userProperties = new Hashtable<String, String>();
		userProperties.put("accountname", uuid);

		logDebug(TAG, "adInstance onPlayerLoginSucc");
		adInstance.onPlayerLoginSucc(instance, uuid);

	}

	protected void onPause() {
		super.onPause();
		logDebug(TAG, "adInstance onPause");
		adInstance.onPause(GamePark.instance);
	}

	protected void onResume() {
		super.onResume();
		logDebug(TAG, "adInstance onResume");
		adInstance.onResume(GamePark.instance);
	}

	protected void onStart() {

		super.onStart();
		logDebug(TAG, "adInstance onStart");
		adInstance.onStart(instance);

		// Analytics activity tracking starts here and stops in onStop, so the two calls stay
		// paired with the activity's visibility.
		EasyTracker.getInstance(this).activityStart(this);

	}

	protected void onStop() {
		super.onStop();
		logDebug(TAG, "adInstance onStop");
		adInstance.onStop(GamePark.instance);

		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * info holds up to four ';'-separated fields: message, rate, decline and later labels, with
	 * defaults for any that are missing. For example "Love it?;Yes;No" keeps "Maybe later" as the
	 * later label, while an empty string yields one empty field and so an empty message.
	 */
	private void showRateDialog(final String info) {
		System.out.println(info);
		String[] infoList = info.split(";");
		String content = "Have you enjoyed playing This Game?Rate us!";
		String rateButton = "Rate";
		String declineButton = "No thanks";
		String laterButton = "Maybe later";
		if (infoList.length >= 1)
			content = infoList[0];
		if (infoList.length >= 2)
			rateButton = infoList[1];
		if (infoList.length >= 3)
			declineButton = infoList[2];
		if (infoList.length >= 4)
			laterButton = infoList[3];
		Dialog dialog = new AlertDialog.Builder(GamePark.this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle("RATE")
				.setMessage(content)
				.setPositiveButton(rateButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores 1 for rated and 2 for declined in game storage; the later button
						// stores nothing, so the key keeps its previous value.
						Cocos2dxHelper.setIntegerForKey("isAlreadyRate", 1);

						// The market: link targets this app's own package name.
						openExtWebUrl("market://details?id=" + getPackageName());
					}
				})
				.setNegativeButton(declineButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxHelper.setIntegerForKey("isAlreadyRate", 2);
					}
				})
				.setNeutralButton(laterButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dialog.show();
	}

	@Override
	public void getFreeGoldSucc(final int num) {

		// The ad SDK's free gold reward is passed to native code on the GL thread, with an empty
		// string as the second argument.
		GamePark.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				TouchageJniHelper.nativeGetFreeGoldSucc(num, "");
			}

		});

	}

	Hashtable<String, String> userProperties = null;

	/**
	 * Static handler created during class initialisation; it dispatches on msg.what and reaches
	 * the SDK and the activity through the static adInstance and instance fields.
	 */
	static Handler adHandler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.what;
			if (type == 100) {
				adInstance.showAd(0);
			} else if (type == 101) {
				logDebug(TAG, "adInstance showAd 1");
				adInstance.showAd(1);
			} else if (type == 102) {
				logDebug(TAG, "adInstance showAd 2");
				adInstance.showAd(2);
			} else if (type == 103) {
				logDebug(TAG, "adInstance hideAd");
				adInstance.hideAd(1);
			} else if (type == 1000) {
				String info = (String) msg.obj;
				GamePark.instance.showRateDialog(info);
			}

		}
	};

	/**
	 * Builds the configuration handed to the ad SDK in onCreate: one inner map per ad network,
	 * keyed by network name, each holding that network's ids under keys such as "appId" and
	 * "appKey".
	 */
	private Map<String, Object> getAdInfoMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> tapjoy = new HashMap<String, Object>();
		tapjoy.put("appId", "YOUR_TAPJOY_APP_ID");
		tapjoy.put("appKey", "YOUR_TAPJOY_APP_KEY");
		map.put("tapjoy", tapjoy);

		Map<String, Object> chartboost = new HashMap<String, Object>();
		chartboost.put("appId", "YOUR_CHARTBOOST_APP_ID");
		chartboost.put("appKey", "YOUR_CHARTBOOST_APP_KEY");
		map.put("chartboost", chartboost);

		Map<String, Object> adBuddiz = new HashMap<String, Object>();
		adBuddiz.put("appId", "YOUR_ADBUDDIZ_APP_ID");
		map.put("AdBuddiz", adBuddiz);

		Map<String, Object> inmobi = new HashMap<String, Object>();
		inmobi.put("appId", "YOUR_INMOBI_APP_ID");
		map.put("Inmobi", inmobi);

		Map<String, Object> mobFox = new HashMap<String, Object>();
		mobFox.put("appId", "YOUR_MOBFOX_APP_ID");
		map.put("MobFox", mobFox);

		Map<String, Object> nativeX = new HashMap<String, Object>();
		nativeX.put("appId", "YOUR_NATIVEX_APP_ID");
		map.put("NativeX", nativeX);

		Map<String, Object> supersonic = new HashMap<String, Object>();
		supersonic.put("appId", "YOUR_SUPERSONIC_APP_ID");
		map.put("Supersonic", supersonic);

		Map<String, Object> trialpay = new HashMap<String, Object>();
		trialpay.put("appId", "YOUR_TRIALPAY_APP_ID");
		trialpay.put("appId1", "YOUR_TRIALPAY_APP_ID_1");
		map.put("Trialpay", trialpay);

		return map;
	}
}
