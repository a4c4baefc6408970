/*
 * Counts app launches in private shared preferences and, once enough launches and enough days
 * since the first recorded one have passed, shows a dialog whose buttons either stop all later
 * prompts or restart the launch count. The editor opened in app_launched is handed to the dialog,
 * so every button writes to the same preference file that app_launched reads.
 */
package com.solmedex.wobblemagic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, after enough of them over enough days, asks the user to rate the app.
 */
public class AppRater {
	final static int DAYS_UNTIL_PROMPT = 3;
	final static int LAUNCHES_UNTIL_PROMPT = 7;

	private final static String PREFS_NAME = "apprater";
	private final static String KEY_DONT_SHOW = "dontshowagain";
	private final static String KEY_LAUNCHES = "launch_count";
	private final static String KEY_FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		// Once this flag is set, no more launches are counted and the first-launch date stays as
		// it was.
		if (prefs.getBoolean(KEY_DONT_SHOW, false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
		editor.putLong(KEY_LAUNCHES, launches);
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		// Zero means no date is stored yet, so only the first counted launch records the time.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		// Both conditions are checked on every launch: a seventh launch two days in shows nothing,
		// while the next launch three or more days after the first recorded one shows the dialog.
		if (launches >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis()
				>= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			showRateDialog(ctx, editor);
	}

	static void showRateDialog(final Context ctx, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.rate_title).setMessage(R.string.rate_message);
		builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean(KEY_DONT_SHOW, true).commit();
				ctx.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + ctx.getPackageName())));
			}
		});
		// Later starts the count again, so the user is asked after as many launches once more.
		builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first-launch date is kept, so once the count climbs back to seven the day
				// condition already holds.
				editor.putLong(KEY_LAUNCHES, 0).commit();
			}
		});
		builder.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean(KEY_DONT_SHOW, true).commit();
			}
		});
		builder.show();
	}
}
