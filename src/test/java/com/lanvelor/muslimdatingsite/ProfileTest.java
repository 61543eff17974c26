/*
 * Covers the profile screens: editing and saving one's own profile, the place spinner, a refused
 * save, photo upload and display, another user's profile with a favourite added and removed, and
 * reporting a user through the feedback screen. Each test signs up fresh users so that prefs hold
 * the last one's tokens. It builds activities with Robolectric and polls with await until network
 * answers change the views. The report test also reads StubServer's in-memory feedback list
 * directly.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds ShowProfileActivity through full setup with the "username" extra the screen reads.
     */
    static ShowProfileActivity showProfile(String username) {
        Intent intent = new Intent(app(), ShowProfileActivity.class).putExtra("username", username);
        return Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
    }

    @Test
    public void updatedProfileComesBackOnMyProfile() throws Exception {
        signUp(newName("me"));
        ProfileUpdateActivity update = Robolectric.setupActivity(ProfileUpdateActivity.class);
        // The spinner starts with only its prompt row, so more than one item means the places have
        // arrived.
        await(() -> update.placeSpinner.getCount() > 1);
        ((EditText) update.findViewById(R.id.editTextBio)).setText("Hello there");
        ((RadioButton) update.findViewById(R.id.radioFemale)).setChecked(true);
        // Position 0 is the prompt, so 2 picks the second place listed, which the assertion below
        // expects to be Ankara.
        update.placeSpinner.setSelection(2);
        // January 1st of the year 25 years back, so the age shown is 25 on any day of the current
        // year.
        String birthYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 25);
        ((EditText) update.findViewById(R.id.editTextBirthDate)).setText(birthYear + "-01-01");
        update.findViewById(R.id.buttonSave).performClick();
        // A successful save must finish the screen; in serverErrorKeepsTheForm, by contrast, it
        // stays open.
        await(update::isFinishing);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(() -> !text(main, R.id.textViewDescription).isEmpty());
        // Gender, age and place name are joined with commas.
        assertEquals("Female, 25, Ankara", text(main, R.id.textViewDescription));
        assertEquals("Hello there", text(main, R.id.textViewBio));
    }

    @Test
    public void placesFollowChoosePlaceAndPreselectTheStoredCode() throws Exception {
        signUp(newName("place"));
        // Stores place code 35 before the screen opens; once the places load, the spinner must
        // select the matching entry rather than the prompt.
        prefs().edit().putString("place", "35").commit();
        ProfileUpdateActivity update = Robolectric.setupActivity(ProfileUpdateActivity.class);
        await(() -> update.placeSpinner.getCount() > 1);
        assertEquals(app().getString(R.string.choose_place), update.placeSpinner.getItemAtPosition(0).toString());
        assertEquals("35", ((ProfilePlace) update.placeSpinner.getSelectedItem()).Code);
    }

    @Test
    public void serverErrorKeepsTheForm() throws Exception {
        // A token that no signUp produced, so the save is refused: the exact error dialog must
        // appear and the screen must stay open.
        prefs().edit().putString("simple_token", "expired").commit();
        ProfileUpdateActivity update = Robolectric.setupActivity(ProfileUpdateActivity.class);
        update.findViewById(R.id.buttonSave).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error occurred(#2)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(update.isFinishing());
    }

    @Test
    public void uploadedPhotoIsServedWhereBigPictureLooks() throws Exception {
        String token = signUp(newName("photo"));
        // A few fixed bytes; only a byte-for-byte match is checked, so they need not form a real
        // picture.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Same name and folder as the file SettingsTest expects log out to delete.
        File file = new File(app().getApplicationInfo().dataDir, "profile.jpg");
        Files.write(file.toPath(), photo);
        ProfileUpdateActivity screen = Robolectric.setupActivity(ProfileUpdateActivity.class);
        // Uploads with the signed-up token; the test expects the call to finish the screen passed
        // in when it succeeds.
        APIHelper.profilePhotoUpdate(screen, new TextView(screen), new ProgressBar(screen), token, file.getPath());
        await(screen::isFinishing);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonBigPicture).performClick();
        Intent big = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), big.getComponent().getClassName());
        // Downloads the URL handed to PhotoViewActivity and compares it with the uploaded bytes,
        // so the link must lead to the stored photo.
        try (InputStream in = new URL(big.getStringExtra("image_url")).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        // Builds the photo screen from that intent to check that it starts without throwing.
        Robolectric.buildActivity(PhotoViewActivity.class, big).setup();
    }

    @Test
    public void anotherUsersProfileWithFavouriteAddedAndDeleted() throws Exception {
        String other = newName("other");
        String otherToken = signUp(other);
        HashMap<String, String> map = new HashMap<>();
        map.put("bio", "Likes tea");
        map.put("gender", "m");
        updateProfile(otherToken, map);
        // The fan signs up last, so the screens below act as the fan viewing other.
        signUp(newName("fan"));

        ShowProfileActivity profile = showProfile(other);
        Button add = (Button) profile.findViewById(R.id.buttonAddToFavorites);
        Button delete = (Button) profile.findViewById(R.id.buttonDeleteFromFavorites);
        // Waits until the add button shows, meaning other is not yet a favourite, and until the
        // bio has loaded.
        await(() -> add.getVisibility() == View.VISIBLE && !text(profile, R.id.textViewBio).isEmpty());
        assertEquals("Likes tea", text(profile, R.id.textViewBio));
        // Only gender was set, so the description is just "Male", with no age or place.
        assertEquals("Male", text(profile, R.id.textViewDescription));
        add.performClick();
        await(() -> delete.getVisibility() == View.VISIBLE);

        // A second screen for the same user must read the favourite back and offer delete.
        ShowProfileActivity again = showProfile(other);
        Button deleteAgain = (Button) again.findViewById(R.id.buttonDeleteFromFavorites);
        await(() -> deleteAgain.getVisibility() == View.VISIBLE);
        deleteAgain.performClick();
        Button addAgain = (Button) again.findViewById(R.id.buttonAddToFavorites);
        await(() -> addAgain.getVisibility() == View.VISIBLE);

        // Send message must open a screen with other in "talking_to", the extra
        // ConversationActivity takes in ChatTest.
        again.findViewById(R.id.buttonSendMessage).performClick();
        assertEquals(other, shadowOf(again).getNextStartedActivity().getStringExtra("talking_to"));
    }

    @Test
    public void reportingAUserSendsFeedbackAndCloses() throws Exception {
        String other = newName("reported");
        signUp(other);
        String me = newName("reporter");
        signUp(me);
        ShowProfileActivity profile = showProfile(other);
        profile.findViewById(R.id.buttonReportUser).performClick();
        Intent report = shadowOf(profile).getNextStartedActivity();
        assertEquals(SendFeedbackActivity.class.getName(), report.getComponent().getClassName());

        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class, report).setup().get();
        // The reported username arrives prefilled as the feedback text.
        assertEquals(other, text(feedback, R.id.editTextFeedback));
        feedback.findViewById(R.id.buttonSend).performClick();
        await(feedback::isFinishing);
        // StubServer stores feedback as "sender: text", so this entry shows the report came from
        // the reporter and names the reported user.
        assertTrue(StubServer.feedback.contains(me + ": " + other));
    }
}
