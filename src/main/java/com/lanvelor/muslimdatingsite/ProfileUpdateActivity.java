/*
 * Profile form that reads and writes SharedPreferences and sends the form to the server. The
 * places spinner is filled asynchronously by APIHelper.getPlaces, which also receives the saved
 * place code. On save, only fields with a value enter the map: gender only if a radio is checked,
 * place only if an item is selected and its code is not "0", and the ages and birth date only when
 * they are non-blank after trimming. The map is written to preferences before
 * APIHelper.profileUpdate is called, so the form shows these values next time whatever the
 * request's outcome.
 */
package com.lanvelor.muslimdatingsite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileUpdateActivity extends ActionBarActivity {
    EditText bioEditText, ageStartEditText, ageEndEditText, birthDateEditText;
    RadioButton maleRadioButton, femaleRadioButton;
    CheckBox lookingForMaleCheckBox, lookingForFemaleCheckBox;
    Spinner placeSpinner;
    ProgressBar progressBar;
    /**
     * Backing list shared by the adapter and getPlaces, which fills it in place.
     */
    List<ProfilePlace> profilePlaceList = new ArrayList<>();
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        bioEditText = (EditText) findViewById(R.id.editTextBio);
        maleRadioButton = (RadioButton) findViewById(R.id.radioMale);
        femaleRadioButton = (RadioButton) findViewById(R.id.radioFemale);
        lookingForMaleCheckBox = (CheckBox) findViewById(R.id.checkBoxLookingForMale);
        lookingForFemaleCheckBox = (CheckBox) findViewById(R.id.checkBoxLookingForFemale);
        placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);
        ageStartEditText = (EditText) findViewById(R.id.editTextAgeStart);
        ageEndEditText = (EditText) findViewById(R.id.editTextAgeEnd);
        birthDateEditText = (EditText) findViewById(R.id.editTextBirthDate);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button saveButton = (Button) findViewById(R.id.buttonSave);

        // the form starts from the values last sent from this device
        bioEditText.setText(mSharedPreferences.getString("bio", ""));
        // Gender is stored as "m" or "f"; any other stored value leaves both radios unchecked.
        maleRadioButton.setChecked(mSharedPreferences.getString("gender", "").equals("m"));
        femaleRadioButton.setChecked(mSharedPreferences.getString("gender", "").equals("f"));
        // The looking-for flags are stored as the strings "1" and "0"; a missing key reads as
        // unchecked.
        lookingForMaleCheckBox.setChecked(mSharedPreferences.getString("looking_for_male", "").equals("1"));
        lookingForFemaleCheckBox.setChecked(mSharedPreferences.getString("looking_for_female", "").equals("1"));
        ageStartEditText.setText(mSharedPreferences.getString("looking_for_age_start", ""));
        ageEndEditText.setText(mSharedPreferences.getString("looking_for_age_end", ""));
        birthDateEditText.setText(mSharedPreferences.getString("birth_date", ""));

        // Read once here, so a token that changes while the form is open is not used by the save
        // button.
        final String token = mSharedPreferences.getString("simple_token", "");
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, mSharedPreferences.getString("place", ""));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                // The bio is sent untrimmed, and it is sent even when empty.
                map.put("bio", bioEditText.getText().toString());
                if (maleRadioButton.isChecked())
                    map.put("gender", "m");
                if (femaleRadioButton.isChecked())
                    map.put("gender", "f");
                // Both flags are always sent, as "0" when unchecked.
                map.put("looking_for_male", lookingForMaleCheckBox.isChecked() ? "1" : "0");
                map.put("looking_for_female", lookingForFemaleCheckBox.isChecked() ? "1" : "0");
                ProfilePlace place = (ProfilePlace) placeSpinner.getSelectedItem();
                // getSelectedItem can return null while the spinner has no items yet.
                if (place != null && !place.Code.equals("0"))
                    map.put("place", place.Code);
                putIfNotEmpty(map, "looking_for_age_start", ageStartEditText);
                putIfNotEmpty(map, "looking_for_age_end", ageEndEditText);
                // For example, an age start of "  25 " is sent as "25", and a blank birth date
                // stays out of the map.
                putIfNotEmpty(map, "birth_date", birthDateEditText);

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                for (Map.Entry<String, String> entry : map.entrySet())
                    editor.putString(entry.getKey(), entry.getValue());
                // Only keys in the map are written, so a field left out keeps its previously saved
                // value; commit writes synchronously, before the request starts.
                editor.commit();

                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBar, token, map, ProfileUpdateActivity.this);
            }
        });
    }

    /**
     * Puts the trimmed text under the key unless it is empty, so blank fields never enter the map
     * or the saved preferences.
     */
    private static void putIfNotEmpty(HashMap<String, String> map, String key, EditText editText) {
        String value = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(value))
            map.put(key, value);
    }
}
