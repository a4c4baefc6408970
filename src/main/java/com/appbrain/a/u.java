package com.appbrain.a;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import cmn.g;
import cmn.l;
import cmn.w;
import com.appbrain.e.c.b;
import com.appbrain.e.c.f;

/**
 * Caches the configuration loaded from the server and picks entries from it at random.
 */
public final class u {
	private static u instance;
	// Used to pick an entry at random.
	private final Random random = new Random();

	// If not null, it means a load is in progress.
	private w loadTask;

	// Contains the config that was last fetched from the server. May be null.
	private b config;

	// List of callbacks to notify when config is loaded.
	private final List<l> pendingCallbacks = new ArrayList<l>();

	public static u a() {
		if (instance == null) {
			instance = new u();
		}
		return instance;
	}

	private static final long CACHE_DURATION = 15 * 60 * 1000;
	// time in elapsedRealtime when we last loaded the config.
	private long lastLoadTime = Long.MIN_VALUE;

	// The package that was chosen last.
	private String lastPackage;

	private void loadConfig(final Context context) {
		if (loadTask == null) {
			loadTask = new w() {
				@Override
				protected final b a() {
					f.a request = f.p();
					try {
						return c.a(context).a(request.d());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected final void a(Object result) {
					b loaded = (b) result;
					long elapsedRealtime = SystemClock.elapsedRealtime();
					u.this.config = loaded;
					// If nothing was loaded, allow another load after 5 minutes
					// instead of 15.
					if (u.this.config == null) {
						lastLoadTime = elapsedRealtime - CACHE_DURATION + 300000;
					} else {
						lastLoadTime = elapsedRealtime;
					}
					loadTask = null;
					for (l listener : pendingCallbacks) {
						listener.a(loaded);
					}
					pendingCallbacks.clear();
				}
			}.a(new Void[0]);
		}
	}

	/**
	 * Chooses one of the entries of the given config at random, and returns the
	 * index of it. Chances of choosing a particular entry are proportional to
	 * its weight {@code config.g(index)}.
	 * <p>
	 * Skips the package chosen last and those for which {@code g.a} returns
	 * true, and returns -1 if no entry is selectable.
	 */
	public final int a(Context context, b config) {
		Set<Integer> installable = new HashSet<Integer>();
		for (int i = 0; i < config.g(); i++) {
			String p = config.a(i);
			if (!p.equals(lastPackage) && !g.a(context, p)) {
				installable.add(i);
			}
		}

		// Choose one of them with probability proportional to their weight.
		// Sum up the total weight.
		if (!installable.isEmpty()) {
			int total = 0;
			for (Integer index : installable) {
				total += config.g(index);
			}
			// Now choose randomly.
			int rand = random.nextInt(total);
			for (Integer index : installable) {
				rand -= config.g(index);
				if (rand < 0) {
					lastPackage = config.a(index);
					return index;
				}
			}
		}
		return -1;
	}

	public final void a(final Context context, l listener) {
		if (config == null) {
			if (listener != null) {
				pendingCallbacks.add(listener);
			}
			loadConfig(context);
		} else {
			if (lastLoadTime < SystemClock.elapsedRealtime() - CACHE_DURATION) {
				// Invalidated! Trigger another load!
				loadConfig(context);
			}
			if (listener != null) {
				listener.a(config);
			}
		}
	}
}
