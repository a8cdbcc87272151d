/*
 * Shows preferences loaded from presetting and logs new values for the "g_value" and "t_value"
 * keys. Clicking a preference attaches a change listener to it. The listener compares the incoming
 * value with the stored string and logs it when they differ. It always returns true, so every
 * change is saved.
 */
package com.tornevex;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SetingPreferenceActivity extends PreferenceActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.presetting);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // The listener is attached only when a preference is clicked, so changes made before the
        // first click are not logged; each click replaces the listener.
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {  
            
            @Override  
            public boolean onPreferenceChange(Preference preference, Object newValue) {  
                String orig = preference.getSharedPreferences().getString("g_value", "");  
                String key = preference.getKey();  
                // Both checks run for every preference, but only the one whose key matches can
                // log.
                if("g_value".equals(key) && !orig.equals(newValue)){  
                    Log.e("gpsValue", newValue.toString());  
                }

                String origthread = preference.getSharedPreferences().getString("t_value", "");  
                if("t_value".equals(key) && !origthread.equals(newValue)){  
                    Log.e("threadValue", newValue.toString());  
                }  
                return true;  
            }  
        });
        return super
                .onPreferenceTreeClick(preferenceScreen, preference);
    }
    
}
