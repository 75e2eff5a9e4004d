/*
 * Shows a preference screen whose onCreate only defers to the platform PreferenceActivity.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Controls and settings for the app.
 */
public class LorladorSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
