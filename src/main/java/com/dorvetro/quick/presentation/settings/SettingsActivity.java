package com.dorvetro.quick.presentation.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dorvetro.quick.R;

/**
 * The recording settings, kept in the default SharedPreferences where the recorder set-up reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
