/*
 * Tests GamePark through its thirdpartOpt codes: 1000 for the rate dialog, 0 to 3 for billing
 * setup, product ids, prices and buying, 100 to 104 for ads, and also lifecycle. start() builds a
 * fresh activity for each test, and settle lets billing threads and posted callbacks finish before
 * the asserts. Calls into the native game are read as log lines under the tag cocos2dcpp.
 * Purchases are signed with RSA keys made per test and checked against the key given to setup.
 */
package com.zalmenex.mygame;

import static com.zalmenex.mygame.GameConsole.click;
import static com.zalmenex.mygame.GameConsole.installStore;
import static com.zalmenex.mygame.GameConsole.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.PlayStore;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.zalmenex.games.adinfo.TapJoyAdActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameParkTest {
	/**
	 * Every purchase answer carries this JSON; it parses to product gold1 with token token-1.
	 */
	private static final String PURCHASE = "{\"productId\":\"gold1\",\"purchaseToken\":\"token-1\"}";
	private ActivityController<GamePark> controller;
	private GamePark game;

	/** The store of a test whose player pays: it owns what it sold. */
	static class PaidStore extends PlayStore {
		/**
		 * This store says yes to every consume.
		 */
		PaidStore() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// The plain PlayStore's consume fails for this purchase, as
			// purchaseThatTheStoreDoesNotOwnFailsToConsume shows.
			return RESULT_OK;
		}
	}

	@Before
	public void start() throws Exception {
		// Prices that an earlier test loaded stay in GamePark's static fields.
		GamePark.productList = null;
		// setup() runs create, start and resume.
		controller = Robolectric.buildActivity(GamePark.class).setup();
		game = controller.get();
		settle();
	}

	/**
	 * Messages come back in the order they were logged.
	 */
	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Settling lets async billing results land before the test asserts.
	 */
	private void opt(int type, String params) throws Exception {
		game.thirdpartOpt(type, params);
		settle();
	}

	@Test
	public void startShowsTheEngineViewWithTheAdLayoutOverIt() {
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The ad layout is the second child, drawn over the engine view.
		assertEquals(GamePark.adLinearLayout, content.getChildAt(1));
		assertEquals("com.zalmenex.mygame", game.getPackageName());
		// The tracker logged one activity start.
		assertEquals(Arrays.asList("activityStart GamePark"), log("EasyTracker"));
	}

	// rate

	@Test
	public void rateDialogShowsTheTextsAndRateOpensTheStorePage() throws Exception {
		// The params split on ';' into the message and the positive, negative and neutral button
		// texts.
		opt(1000, "Enjoying it?;Rate;No thanks;Later");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("RATE", shadowOf(dialog).getTitle());
		assertEquals("Enjoying it?", alert());
		assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("No thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		click("positive");
		settle();
		// Rate stores 1 under isAlreadyRate.
		assertEquals(1, isAlreadyRate());
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The store page is the market URI of the app's package.
		assertEquals("market://details?id=com.zalmenex.mygame", started.getDataString());
	}

	@Test
	public void rateDialogWithAMessageOnlyKeepsTheDefaultButtons() throws Exception {
		// With only the message given, the three buttons keep their default texts.
		opt(1000, "Enjoying it?");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("No thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Maybe later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void maybeLaterStoresNothingAndNoThanksStoresTwo() throws Exception {
		opt(1000, "Enjoying it?;Rate;No thanks;Later");
		click("neutral");
		settle();
		// Later writes nothing, so 0 stays.
		assertEquals(0, isAlreadyRate());
		opt(1000, "Enjoying it?;Rate;No thanks;Later");
		click("negative");
		settle();
		assertEquals(2, isAlreadyRate());
		// Neither button opened the store.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	private int isAlreadyRate() {
		// This reads the engine's prefs file and gives 0 when nothing was stored.
		return game.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).getInt("isAlreadyRate", 0);
	}

	// billing

	@Test
	public void setupWithoutAStoreShowsTheProblemAlert() throws Exception {
		// With no store installed the bind fails, and setup reports the problem.
		opt(0, "key");
		assertTrue(alert(), alert().startsWith("Error: Problem setting up in-app billing"));
	}

	@Test
	public void pricesOfTheKnownIdsLoadOnceSetupEnds() throws Exception {
		installStore(new PlayStore(game));
		// Nothing is settled between these calls, so the service is not yet connected, and the
		// product ids wait for setup to end.
		game.thirdpartOpt(0, "key");
		game.thirdpartOpt(1, "gold1;gold2;nosuch");
		// Prices read empty until setup ends.
		assertEquals("", game.thirdpartOpt(2, ""));
		settle();
		// Each entry is id:price followed by ';'. nosuch has no price and is left out.
		assertEquals("gold1:$0.99;gold2:$1.99;", game.thirdpartOpt(2, ""));
	}

	@Test
	public void unpaidPurchaseShowsTheErrorPurchasingAlert() throws Exception {
		installStore(new PlayStore(game));
		buyGold1(newKeys());
		// The purchase screen was requested with GamePark's request code.
		assertEquals(GamePark.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
		// A cancel with null data ends as USER_CANCELLED in IabHelper.
		shadowOf(game).callOnActivityResult(GamePark.RC_REQUEST, Activity.RESULT_CANCELED, null);
		settle();
		assertTrue(alert(), alert().startsWith("Error: Error purchasing"));
		// No native call was made, so the game got nothing.
		assertEquals(0, log("cocos2dcpp").size());
	}

	@Test
	public void paidPurchaseIsConsumedAndReachesTheGame() throws Exception {
		installStore(new PaidStore());
		KeyPair keys = newKeys();
		buyGold1(keys);
		String signature = answerPurchase(keys);
		// Result 1 means the purchase was consumed, and the raw JSON and signature reach the game
		// unchanged.
		assertEquals(Arrays.asList("nativeCallBuyGold(1, gold1, " + PURCHASE + ", " + signature + ")"), log("cocos2dcpp"));
	}

	@Test
	public void purchaseThatTheStoreDoesNotOwnFailsToConsume() throws Exception {
		installStore(new PlayStore(game));
		KeyPair keys = newKeys();
		buyGold1(keys);
		String signature = answerPurchase(keys);
		// The consume failure reaches the game as result 2, and the alert is shown as well.
		assertTrue(alert(), alert().startsWith("Error: Error while consuming"));
		assertEquals(Arrays.asList("nativeCallBuyGold(2, gold1, " + PURCHASE + ", " + signature + ")"), log("cocos2dcpp"));
	}

	@Test
	public void purchaseSignedWithAnotherKeyFailsAndGrantsNothing() throws Exception {
		installStore(new PaidStore());
		buyGold1(newKeys());
		// The signature is made with another key, so verifyPurchase fails, no consume runs and the
		// game gets nothing.
		answerPurchase(newKeys());
		assertTrue(alert(), alert().startsWith("Error: Error purchasing"));
		assertEquals(0, log("cocos2dcpp").size());
	}

	private static KeyPair newKeys() throws Exception {
		// The public key encodes as X.509, the form IabHelper's KeyFactory parses.
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	private void buyGold1(KeyPair appKeys) throws Exception {
		// java.util.Base64's standard alphabet is one that android's Base64.DEFAULT decodes.
		opt(0, Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()));
		opt(1, "gold1");
		opt(3, "gold1");
	}

	/** The purchase screen answers with PURCHASE signed by the signer's key; returns the signature. */
	private String answerPurchase(KeyPair signer) throws Exception {
		// This is the same algorithm that verifyPurchase checks.
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(signer.getPrivate());
		sign.update(PURCHASE.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(sign.sign());
		// The extras use the keys that handleActivityResult reads.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature);
		shadowOf(game).callOnActivityResult(GamePark.RC_REQUEST, Activity.RESULT_OK, data);
		settle();
		return signature;
	}

	// ads

	@Test
	public void displayAdIsScaledToTheAdLayoutAtItsBottomAndHideEmptiesIt() throws Exception {
		// The screen becomes 480dp wide, which the asserts read as 480 pixels, and the activity is
		// rebuilt for it.
		RuntimeEnvironment.setQualifiers("+w480dp");
		game = Robolectric.buildActivity(GamePark.class).setup().get();
		settle();
		opt(101, "");
		LinearLayout layout = GamePark.adLinearLayout;
		View ad = layout.getChildAt(0);
		assertEquals(480, layout.getMeasuredWidth());
		assertEquals(480, ad.getLayoutParams().width);
		// The ad keeps the display ad's aspect ratio, height = 480 * HEIGHT / WIDTH with integer
		// division.
		assertEquals(480 * TapjoyConnect.DISPLAY_AD_HEIGHT / TapjoyConnect.DISPLAY_AD_WIDTH, ad.getLayoutParams().height);
		// The top padding is the layout height minus the ad height, which pushes the ad to the
		// bottom.
		assertEquals(layout.getMeasuredHeight() - ad.getLayoutParams().height, layout.getPaddingTop());
		opt(103, "");
		assertEquals(0, layout.getChildCount());
		// Hiding the ad also stops its auto refresh.
		assertTrue(log(TapjoyConnect.TAG).contains("enableDisplayAdAutoRefresh false"));
	}

	@Test
	public void adPlatformIsTapjoy() {
		// The platform number comes back as a string.
		assertEquals("0", game.thirdpartOpt(104, ""));
	}

	@Test
	public void earnedPointsBecomeFreeGoldWhenTheOfferWallAnswers() throws Exception {
		TapjoyConnect.getTapjoyConnectInstance().earnTapPoints(150);
		opt(100, "");
		// The 150 points reach the game as free gold, with empty info.
		assertEquals(Arrays.asList("nativeGetFreeGoldSucc(150, \"\")"), log("cocos2dcpp"));
		final int[] balance = {-1};
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
			public void getUpdatePoints(String currencyName, int pointTotal) {
				balance[0] = pointTotal;
			}

			public void getUpdatePointsFailed(String error) {
			}
		});
		// balance starts at -1, so 0 shows that the callback ran and the points were spent.
		assertEquals(0, balance[0]);
	}

	@Test
	public void closedFullscreenAdWithNoPointsGrantsNoGold() throws Exception {
		opt(102, "");
		// The close is logged, and since no points were earned the game gets nothing.
		assertTrue(log("MyAdInterface info").contains("viewDidClose: fullscreen ad"));
		assertEquals(0, log("cocos2dcpp").size());
	}

	@Test
	public void loginSetsTheTapjoyUserId() {
		game.onPlayerLoginSucc("player-1");
		assertTrue(log(TapjoyConnect.TAG).contains("setUserID player-1"));
	}

	@Test
	public void tapjoyActionIsCompleted() {
		new TapJoyAdActivity().actionComplement("level-5");
		assertTrue(log(TapjoyConnect.TAG).contains("actionComplete level-5"));
	}

	@Test
	public void lifecycleSwitchesAutoRefreshAndDestroyUnbindsBilling() throws Exception {
		installStore(new PlayStore(game));
		opt(0, "key");
		// Clearing the log keeps only the lifecycle's own messages.
		ShadowLog.clear();
		controller.pause();
		// Pause turns auto refresh off before Tapjoy's appPause, and resume turns it on before
		// appResume.
		assertEquals(Arrays.asList("enableDisplayAdAutoRefresh false", "appPause"), log(TapjoyConnect.TAG));
		controller.resume();
		assertEquals(Arrays.asList("enableDisplayAdAutoRefresh false", "appPause", "enableDisplayAdAutoRefresh true", "appResume"), log(TapjoyConnect.TAG));
		controller.pause().stop().destroy();
		// Destroy unbinds the billing connection, the one service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(Arrays.asList("activityStop GamePark"), log("EasyTracker"));
	}
}
