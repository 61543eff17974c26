/*
 * Robolectric tests of sign-up, log-in and age calculation against the servers that AppTestBase
 * starts. Each test makes a fresh username with newName, so tests never collide on names. Network
 * results are awaited by idling the main looper until a progress bar hides or a token appears.
 */
package com.lanvelor.muslimdatingsite;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void signUpStoresTokensAndOpensMain() throws Exception {
        String name = newName("signup");
        String token = signUp(name);
        assertEquals(name, prefs().getString("username", ""));
        assertNotEquals("", prefs().getString("melon_token", ""));
        // The chat token and the returned simple_token must be distinct values.
        assertNotEquals(prefs().getString("melon_token", ""), token);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void takenUsernameIsRefused() throws Exception {
        String name = newName("taken");
        signUp(name);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A detached ProgressBar is enough here, because the test only watches its visibility to
        // know when the request has finished.
        ProgressBar progressBar = new ProgressBar(activity);
        APIHelper.melonCreateUser(activity, progressBar, name, "other", "x@example.org");
        await(() -> progressBar.getVisibility() == View.GONE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Username Not Available", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void logInWithRightAndWrongPassword() throws Exception {
        String name = newName("login");
        signUp(name);
        // Clearing the preferences signs the user out, so the checks that follow see only what
        // log-in writes.
        prefs().edit().clear().commit();
        ProgressBar progressBar = new ProgressBar(app());
        APIHelper.loginUser(app(), progressBar, name, "wrong");
        await(() -> progressBar.getVisibility() == View.GONE);
        // A wrong password shows this toast and stores no melon_token.
        assertEquals("Error, check your username or password.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("melon_token", ""));

        APIHelper.loginUser(app(), progressBar, name, "secret");
        // Success is detected by simple_token appearing, which it could not do before this log-in
        // because the preferences were cleared.
        await(() -> !prefs().getString("simple_token", "").isEmpty());
        assertEquals(name, prefs().getString("username", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ageCountsOnlyBirthdaysReached() {
        Calendar birth = Calendar.getInstance();
        // Exactly thirty years ago today gives 30; one day later the birthday is still ahead, so
        // the age is 29. Calendar.add carries into months and years, so the check also holds at
        // the end of a month.
        birth.add(Calendar.YEAR, -30);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        assertEquals("30", Helper.BirthDateToAge(format.format(birth.getTime())));
        birth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("29", Helper.BirthDateToAge(format.format(birth.getTime())));
    }
}
