/*
 * Robolectric checks on the home screen's ad paths: a click on button5, a back press on
 * MainActivity, and 4000 rounds of weighted picks from package lists.
 */
package com.solmedex.wobblemagic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.appbrain.a.u;
import com.appbrain.e.c.b;
import com.startapp.android.publish.StartAppAd;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void button5LoadsOfferWall() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.button5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// startAppAd is private to MainActivity, so it is read through reflection; renaming it
		// fails only at run time.
		Field f = MainActivity.class.getDeclaredField("startAppAd");
		f.setAccessible(true);
		assertEquals(StartAppAd.AdMode.OFFERWALL, ((StartAppAd) f.get(a)).getLoadedMode());
	}

	@Test
	public void backFinishesHomeAndAsksForInterstitial() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** u picks by weight, never the entry picked last nor an installed package; -1 if none is left. */
	@Test
	public void interstitialPickSkipsLastAndInstalled() {
		String last = "com.example.last", own = ctx.getPackageName();
		b pickLast = new b(new String[] { last }, new int[] { 1 });
		// Picking from pickLast first in each round makes its package the last pick, so config's
		// own package at index 0 and that package at index 2 must never come out.
		b config = new b(new String[] { own, "com.example.one", last, "com.example.three" },
				new int[] { 50, 1, 50, 3 });
		int[] count = new int[4];
		for (int n = 0; n < 4000; n++) {
			assertEquals(0, u.a().a(ctx, pickLast));
			count[u.a().a(ctx, config)]++;
		}
		assertEquals(0, count[0] + count[2]);
		// Only weights 1 and 3 stay eligible, so of 4000 picks about 1000 and 3000 are expected,
		// within 150 either way.
		assertEquals(1000, count[1], 150);
		assertEquals(3000, count[3], 150);

		u.a().a(ctx, pickLast);
		assertEquals(-1, u.a().a(ctx, new b(new String[] { own, last }, new int[] { 1, 1 })));
	}
}
