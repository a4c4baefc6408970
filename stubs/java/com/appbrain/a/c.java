// Stand-in for the AppBrain SDK's server client: there is no ad server here, so every
// request answers a config with no entries.
package com.appbrain.a;

import android.content.Context;

import com.appbrain.e.c.b;
import com.appbrain.e.c.f;

public final class c {
	private static final c INSTANCE = new c();

	private c() {
	}

	public static c a(Context context) {
		return INSTANCE;
	}

	public b a(f request) throws Exception {
		return new b(new String[0], new int[0]);
	}
}
