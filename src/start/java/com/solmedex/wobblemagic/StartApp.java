/*
 * Robolectric run that finds this package's launcher activity through the package manager, starts
 * it, and prints the visible texts and image names of its window.
 */
package com.solmedex.wobblemagic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher would and prints the home screen:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(ctx.getPackageName());
		// Resolves the same MAIN/LAUNCHER intent the home screen uses, limited to this package, so
		// the printed name follows the manifest.
		ResolveInfo info = ctx.getPackageManager().resolveActivity(launcher, 0);
		System.out.println("Launcher activity: " + info.activityInfo.name);
		launcher.setClassName(ctx, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup takes the activity through create, start and resume and into a visible window.
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		System.out.println("Home screen:");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first: a shown TextView, buttons included, prints its text and a
	 * shown ImageView the entry name of its id; hidden ones print nothing.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown())
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		else if (v instanceof ImageView && v.isShown())
			System.out.println("  " + v.getClass().getSimpleName() + ": "
					+ v.getResources().getResourceEntryName(v.getId()));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
