// Stand-in for the AppBrain SDK entry point: no ad server here, no interstitial is ever shown.
// It drives the SDK's config cache com.appbrain.a.u the way the app expects.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

import cmn.l;
import com.appbrain.a.u;
import com.appbrain.e.c.b;

public final class AppBrain {
	private static final Ads ADS = new Ads();

	private AppBrain() {
	}

	/** Starts loading the config into u's cache. */
	public static void initApp(Context context) {
		u.a().a(context, (l) null);
	}

	public static Ads getAds() {
		return ADS;
	}

	public static final class Ads {
		private Ads() {
		}

		/**
		 * Answers whether an interstitial would show: true only if the config was already
		 * cached and u picked one of its entries. Nothing is displayed.
		 */
		public boolean maybeShowInterstitial(final Activity activity) {
			final int[] picked = { -1 };
			u.a().a(activity, new l() {
				@Override
				public void a(b config) {
					picked[0] = (config != null) ? u.a().a(activity, config) : -1;
				}
			});
			return picked[0] >= 0;
		}
	}
}
