package com.lanvelor.muslimdatingsite;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Starts the servers' stand-in and signs users up through the app's own APIHelper.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger users = new AtomicInteger();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.startAll();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static String newName(String prefix) {
        return prefix + System.currentTimeMillis() % 100000 + "_" + users.incrementAndGet();
    }

    // idles the main looper, where Ion answers, until the condition holds
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // signs a new user up as the app does and leaves them signed in; returns the simple token
    static String signUp(String username) throws Exception {
        prefs().edit().remove("simple_token").commit();
        APIHelper.melonCreateUser(app(), new ProgressBar(app()), username, "secret", username + "@example.org");
        await(() -> !prefs().getString("simple_token", "").isEmpty());
        return prefs().getString("simple_token", "");
    }

    // sends a profile update as the app does and waits for its answer
    static void updateProfile(String token, HashMap<String, String> map) throws Exception {
        ProgressBar progressBar = new ProgressBar(app());
        APIHelper.profileUpdate(app(), progressBar, token, map, null);
        await(() -> progressBar.getVisibility() == View.GONE);
    }
}
