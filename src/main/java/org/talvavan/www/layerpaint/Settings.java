package org.talvavan.www.layerpaint;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its check boxes write the default preferences, which LayerPaint reads again
 * when it resumes.
 */
public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}
}
