/*
 * Runs AppRater through real MainActivity starts under Robolectric and steers its clock by editing
 * the stored first-launch time, then checks what each dialog button does to later launches.
 */
package com.solmedex.wobblemagic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** AppRater as the app runs it: on every start of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	private MainActivity home;

	/** Starts the home screen; the rate dialog it shows, or null. */
	private AlertDialog launch() {
		// Clears the dialog list so that a dialog left from an earlier launch is not taken for a
		// new prompt.
		ShadowAlertDialog.reset();
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			return null;
		assertEquals(home.getString(R.string.rate_title), shadowOf(d).getTitle().toString());
		return d;
	}

	/** Launches until the dialog shows: enough launches, then enough days. */
	private AlertDialog firstPrompt() {
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++)
			assertNull(launch());
		// After six silent launches, the seventh brings the count to seven but falls an hour short
		// of three days; one more hour lets the eighth launch prompt.
		passes(Duration.ofDays(AppRater.DAYS_UNTIL_PROMPT).minusHours(1));
		assertNull("too early", launch());
		passes(Duration.ofHours(1));
		return launch();
	}

	/** App code reads the real clock, so time passes by dating the first launch back. */
	private void passes(Duration d) {
		// The keys are written as literals matching AppRater's private names, so renaming them
		// there breaks this helper.
		SharedPreferences p = home.getSharedPreferences("apprater", 0);
		p.edit().putLong("date_firstlaunch", p.getLong("date_firstlaunch", 0) - d.toMillis()).commit();
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateOpensMarketAndStopsAsking() {
		press(firstPrompt(), DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("market://details?id=com.solmedex.wobblemagic"), i.getData());
		for (int n = 0; n < 2 * AppRater.LAUNCHES_UNTIL_PROMPT; n++)
			assertNull(launch());
	}

	@Test
	public void noThanksNeverAsksAgain() {
		press(firstPrompt(), DialogInterface.BUTTON_NEGATIVE);
		for (int n = 0; n < 2 * AppRater.LAUNCHES_UNTIL_PROMPT; n++)
			assertNull(launch());
	}

	@Test
	public void laterAsksAgainAfterAsManyLaunches() {
		press(firstPrompt(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(home).getNextStartedActivity());
		// Later zeroes only the count and keeps the old date, so six more launches stay silent and
		// the seventh prompts with no further time passing.
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++)
			assertNull(launch());
		assertNotNull(launch());
	}
}
