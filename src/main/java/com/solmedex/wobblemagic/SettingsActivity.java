/*
 * Shows the app's settings screen, filled from the preferences XML resource.
 */
package com.solmedex.wobblemagic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; its help entry opens HelpActivity.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * addPreferencesFromResource is deprecated on this activity class.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
