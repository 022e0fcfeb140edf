/*
 * Prints results instead of asserting them, except that it fails when no billing screen starts. It
 * polls the main looper until paySnail has started an activity, prints the order toast and the
 * messages the game side received, then builds BillingActivity from the captured intent. Once its
 * state list fills, it prints the screen texts and one line per platform row. The server is
 * stopped in finally, whatever happens.
 */
package com.pelverel.puzzleheroes.officialpackage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.ResUtil;
import com.snail.billing.BillingActivity;
import com.unity3d.player.UnityPlayer;

import localserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the engine's part (creates MainActivity, calls MainActivity.paySnail in sandbox
 * mode) with the server stand-in running, and prints what the game receives and the billing screen
 * that opens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySnailExample {

	@Test
	public void paySnail() throws Exception {
		GameServer server = GameServer.start();
		try {
			// setup creates and resumes MainActivity before the static paySnail call is made.
			Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity.paySnail("http://game.example/back", "http://game.example/front", "1", "36", "10001", "1",
					"60 钻石", "6.00", "player1", true);
			Intent intent = null;
			// Up to 400 rounds of 25 ms, about 10 seconds, idling the main looper so posted work
			// can start the activity.
			for (int i = 0; i < 400 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(25);
			}
			System.out.println("Order toast: " + ShadowToast.getTextOfLatestToast());
			if (UnityPlayer.getMessages().isEmpty())
				System.out.println("Game received: no message");
			// Each message is printed as its three parts, shown as first.second(third).
			for (String[] message : UnityPlayer.getMessages())
				System.out.println("Game received: " + message[0] + "." + message[1] + "(" + message[2] + ")");
			// Toast and messages are printed first, so they appear even when this check fails.
			if (intent == null)
				throw new AssertionError("no billing screen opened");
			Activity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
			ListView list = null;
			// Same 10-second budget, waiting until the list exists and has rows; if it never
			// fills, no Platform lines print.
			for (int i = 0; i < 400 && (list == null || list.getCount() == 0); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				list = (ListView) billing.findViewById(ResUtil.getViewId("snailbilling_payment_state_list_view"));
				Thread.sleep(25);
			}
			System.out.println("Screen: " + text(billing, "snailbilling_title_text"));
			System.out.println(text(billing, "snailbilling_payment_state_text_account"));
			System.out.println(text(billing, "snailbilling_payment_state_text_produce"));
			System.out.println(text(billing, "snailbilling_payment_state_text_price"));
			for (int i = 0; i < list.getCount(); i++) {
				// getView with a null convert view builds each row from the adapter, so every row
				// prints even if it is not laid out on screen.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("Platform: " + ((TextView) row.findViewById(ResUtil.getViewId("snailbilling_state_text"))).getText());
			}
		} finally {
			server.stop();
		}
	}

	private static String text(Activity activity, String name) {
		return ((TextView) activity.findViewById(ResUtil.getViewId(name))).getText().toString();
	}
}
