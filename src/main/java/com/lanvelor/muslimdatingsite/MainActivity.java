/*
 * Main screen: on first creation it places the profile and settings fragments into their
 * containers, and it starts WSService whenever a melon_token is stored.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

public class MainActivity extends ActionBarActivity {
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs only on a fresh start; after recreation the fragment manager restores the fragments
        // itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.profileContainer, new ShowProfileFragment())
                    .add(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a chat token there is nothing to connect with. When the service is already
        // running, startService only delivers another start to it.
        if (!TextUtils.isEmpty(mSharedPreferences.getString("melon_token", ""))) {
            startService(new Intent(this, WSService.class));
        }
    }
}
