/*
 * Runs GamePark as a console. main runs the one test method, run(), through JUnit. run() builds
 * the activity, reads commands and dispatches each one to the game, the Tapjoy connect instance, a
 * dialog button or the activity controller. After each command it calls settle and report.
 * dialogsPrinted and purchaseScreen remember what has already been printed, so each dialog and
 * each purchase screen is reported only once.
 */
package com.zalmenex.mygame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.PlayStore;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs GamePark under Robolectric, with the stand-in Play store installed, and does the
 * host's part for the commands read from standard input, one a line (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {
	/**
	 * Index i maps to button id -1 - i: positive -1, negative -2, neutral -3, matching
	 * AlertDialog's BUTTON_ constants.
	 */
	static final List<String> BUTTONS = Arrays.asList("positive", "negative", "neutral");
	/**
	 * Only threads in these states are waited on; threads that are waiting or sleeping are left
	 * alone.
	 */
	static final Set<Thread.State> BUSY = EnumSet.of(Thread.State.RUNNABLE, Thread.State.BLOCKED);
	/**
	 * This snapshot is taken when the class loads, so threads started later, such as the billing
	 * threads, are the ones settle waits for.
	 */
	private static final Set<Thread> runtimeThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	private int dialogsPrinted = 0;
	/**
	 * getLastIntentSenderRequest keeps returning the same request, so this one is kept to avoid
	 * answering it twice.
	 */
	private IntentSenderRequest purchaseScreen = null;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GameConsole.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The process exits with 0 when the test passed and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Installs a store as the service that the billing bind intent reaches. */
	static void installStore(IBinder store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The intent equals the bind intent IabHelper sends, so binding reaches the given binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "PlayStore"), store);
	}

	/** Lets the main looper and the billing threads that started after the console finish. */
	static void settle() throws InterruptedException {
		// Joined threads may post listener calls to the main looper, so the loop repeats until the
		// looper stays idle. For example, a consume thread posts onConsumeFinished, the first pass
		// ends not idle, and the second pass runs it.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// The billing threads run to their end; the runtime's own threads wait for work.
				while (!runtimeThreads.contains(thread) && thread != Thread.currentThread() && BUSY.contains(thread.getState())) {
					// The timed join lets the state be checked again.
					thread.join(10);
				}
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The player taps a button ("positive", "negative" or "neutral", buttons -1 to -3) of the latest dialog. */
	static void click(String button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1 - BUTTONS.indexOf(button)).performClick();
	}

	@Test
	public void run() throws Exception {
		// Log output goes to standard output, where the console user sees it.
		ShadowLog.stream = System.out;
		installStore(new PlayStore(RuntimeEnvironment.getApplication()));
		ActivityController<GamePark> controller = Robolectric.buildActivity(GamePark.class).setup();
		GamePark game = controller.get();
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// The limit of 3 keeps spaces in the parameters; "opt 1000 Enjoying it?;Rate" gives
			// params "Enjoying it?;Rate".
			String[] words = line.trim().split(" ", 3);
			String command = words[0], argument = words.length > 1 ? words[1] : "";
			switch (command) {
			case "opt" -> System.out.println(game.thirdpartOpt(Integer.parseInt(argument), words.length > 2 ? words[2] : ""));
			case "login" -> game.onPlayerLoginSucc(argument);
			case "earn" -> TapjoyConnect.getTapjoyConnectInstance().earnTapPoints(Integer.parseInt(argument));
			case "click" -> click(argument);
			case "pause" -> controller.pause();
			case "resume" -> controller.resume();
			case "stop" -> controller.stop();
			case "destroy" -> controller.destroy();
			default -> System.out.println("unknown command: " + line);
			}
			// Settling first lets async results show before the report.
			settle();
			report(game);
		}
	}

	private void report(Activity game) throws InterruptedException {
		IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		// Only a request not answered before counts.
		if (request != null && request != purchaseScreen) {
			// The stand-in store's purchase screen never takes payment: the player can only cancel.
			purchaseScreen = request;
			System.out.println("purchase screen: canceled");
			// The screen is answered as canceled with no data.
			shadowOf(game).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
			// Settling again lets the dialog that the answer raises be printed by the loop below.
			settle();
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsPrinted < dialogs.size(); dialogsPrinted++) {
			AlertDialog dialog = (AlertDialog) dialogs.get(dialogsPrinted);
			StringBuilder text = new StringBuilder("dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage());
			// Buttons -1 to -3 are positive, negative and neutral; only visible ones are printed.
			for (int which = -1; which >= -3; which--) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					text.append(" [").append(button.getText()).append("]");
				}
			}
			System.out.println(text);
		}
		// Taking each started intent removes it, so each is printed once.
		for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null;) {
			System.out.println("started: " + started.toUri(0));
		}
	}
}
