package com.zaltevel.fittappro.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zaltevel.fittappro.R;

/**
 * Settings read by Preferences: the tag prefix and whether to ask before a quick second scan.
 */
public class PreferencesActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
