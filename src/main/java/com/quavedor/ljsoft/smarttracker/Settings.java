/*
 * Shows the preference screen defined in the settings XML resource. It registers itself as a
 * listener on the screen's shared preferences before the preferences are added.
 */
package com.quavedor.ljsoft.smarttracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        pref.registerOnSharedPreferenceChangeListener(this);
        
        // xml에서 가져오기
        addPreferencesFromResource(R.xml.settings);        
        
    }

    /**
     * Runs on each preference change but ignores both arguments.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
    }
}
