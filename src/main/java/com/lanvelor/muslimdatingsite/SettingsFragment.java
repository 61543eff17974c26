/*
 * Builds the settings screen and wires its buttons to account and app actions. The notification
 * button opens the system's per-app notification page. Logout and profile deletion both wipe every
 * default shared preference, delete the cached profile.jpg in the app data directory, relaunch
 * MainActivity and report an analytics path; deletion first sends the stored token to
 * APIHelper.deleteProfile. Feedback opens SendFeedbackActivity, and the last button fires a view
 * intent whose failure is only logged.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

public class SettingsFragment extends Fragment{
    View view;
    Button notificationSettingsButton;
    ImageButton openMelonChatButton;
    private SharedPreferences mSharedPreferences;
    Button deleteProfileButton,sendFeedbackButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        mSharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(getActivity());
        Boolean enableVibration = !mSharedPreferences.getBoolean("disable_vibration", false);
        Boolean enableSound = !mSharedPreferences.getBoolean("disable_notification", false);

        notificationSettingsButton = (Button) view.findViewById(R.id.notificationSettingsButton);
        notificationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Targets a specific activity inside the system Settings app by class name; the
                // app_package and app_uid extras tell that page which app's notification settings
                // to show.
                i.setClassName("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity");
                i.putExtra("app_package", getActivity().getPackageName());
                i.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                startActivity(i);
            }
        });
        deleteProfileButton = (Button) view.findViewById(R.id.buttonDeleteProfile);
        sendFeedbackButton = (Button) view.findViewById(R.id.buttonSendFeedback);
        openMelonChatButton = (ImageButton) view.findViewById(R.id.buttonOpenMelonChat);
        final Button logoutbutton = (Button) view.findViewById(R.id.button);
        logoutbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the stored token and username are already gone
                // when MainActivity starts below; clear() drops every key in the default
                // preferences, not only login data.
                mSharedPreferences.edit().clear().commit();
                String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
                File file = new File(pic_file) ;
                // The returned boolean is ignored, so a missing picture file is not treated as an
                // error.
                file.delete() ;
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so
                // Back cannot return to the signed-in screens; NO_ANIMATION skips the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
                ((AnalyticsApplication)getActivity().getApplication()).sendAnalytics("/profile/logout");
            }
        });
        deleteProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token has to be read before the clear() two steps below; read afterwards it
                // would fall back to the empty default and the delete request would carry an empty
                // token.
                String token = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("simple_token","");
                APIHelper.deleteProfile(getContext(),token);
                mSharedPreferences.edit().clear().commit();
                String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
                File file = new File(pic_file) ;
                file.delete() ;
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
                ((AnalyticsApplication)getActivity().getApplication()).sendAnalytics("/profile/delete");
            }
        });

        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),SendFeedbackActivity.class);
                startActivity(intent);
            }
        });

        openMelonChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no installed activity can handle the view intent, startActivity throws; the
                // catch logs it so the tap does nothing instead of crashing the app.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("."));
                    startActivity(i);
                } catch (Exception ex) {
                    Log.d("notfound", "not found activity for", ex);
                }

            }
        });
        return view;
    }


}
