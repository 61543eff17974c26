/*
 * Checks the settings part of MainActivity: the notification and feedback buttons open their
 * screens, and log out and delete clear the stored tokens and reopen MainActivity. It also checks
 * that a last-seen update carries the push registration id to both server records. nextScreen pops
 * the next activity start recorded on MainActivity, so each call uses up one start.
 */
package com.lanvelor.muslimdatingsite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    static String nextScreen(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsButtonsOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.notificationSettingsButton).performClick();
        // The notification button must open the system's per-app notification page, matched by its
        // class name.
        assertEquals("com.android.settings.Settings$AppNotificationSettingsActivity", nextScreen(main));
        main.findViewById(R.id.buttonSendFeedback).performClick();
        assertEquals(SendFeedbackActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void logOutForgetsTheUserAndOpensMain() throws Exception {
        signUp(newName("out"));
        // A profile.jpg in the data directory, where the photo upload reads from; log out must
        // delete it.
        File photo = new File(app().getApplicationInfo().dataDir, "profile.jpg");
        Files.write(photo.toPath(), new byte[]{1});
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // After this click both stored tokens must be empty and MainActivity must be started
        // again.
        main.findViewById(R.id.button).performClick();
        assertEquals("", prefs().getString("simple_token", ""));
        assertEquals("", prefs().getString("melon_token", ""));
        assertFalse(photo.exists());
        assertEquals(MainActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void deleteProfileRemovesItFromTheServer() throws Exception {
        String name = newName("gone");
        signUp(name);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonDeleteProfile).performClick();
        assertEquals("", prefs().getString("simple_token", ""));
        assertEquals(MainActivity.class.getName(), nextScreen(main));
        // The toast marks the server's answer to the delete request; only after it can StubServer
        // be expected to have dropped the profile.
        await(() -> "Request sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(StubServer.profiles.containsKey(name));
    }

    @Test
    public void lastSeenAndPushIdReachTheServers() throws Exception {
        String name = newName("seen");
        String token = signUp(name);
        // Sends last seen with both tokens; the push id must reach the melon account under its
        // namespace and the profile's gcm_reg_id field, with equal values.
        APIHelper.updateLastSeen(app(), token, prefs().getString("melon_token", ""));
        await(() -> StubServer.accounts.get(name).gcmIds.containsKey(SimpleConstants.MELON_NAMESPACE)
                && StubServer.profiles.get(name).lastSeen != null);
        assertEquals(StubServer.accounts.get(name).gcmIds.get(SimpleConstants.MELON_NAMESPACE),
                StubServer.profiles.get(name).fields.get("gcm_reg_id"));
    }
}
