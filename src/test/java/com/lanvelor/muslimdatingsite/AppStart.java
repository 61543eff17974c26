/*
 * Sends the profile through the same APIHelper path the app uses, then builds MainActivity from
 * the intent that sign-up started, so it runs as it would right after sign-up. Printing waits
 * until textViewDescription has text, because the profile arrives asynchronously.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

// The README's start: the servers' stand-in, then the app in Robolectric, its host here. A new user
// signs up, fills in the profile, and the main screen that the app opens is printed.
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        String username = newName("demo");
        String token = signUp(username);
        Intent next = shadowOf(app()).getNextStartedActivity();
        HashMap<String, String> map = new HashMap<>();
        map.put("bio", "Hello, I am " + username + ".");
        map.put("gender", "f");
        map.put("place", "34");
        map.put("birth_date", "1995-06-15");
        updateProfile(token, map);

        // Building from next gives MainActivity the exact intent that sign-up started it with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView description = (TextView) main.findViewById(R.id.textViewDescription);
        await(() -> description.getText().length() > 0);
        System.out.println("=== MainActivity ===");
        print(main.getWindow().getDecorView());
    }

    /**
     * Depth-first walk over the views, in which an invisible view hides its whole subtree. A
     * TextView with text prints that text, any other view prints its content description in
     * brackets if it has one, and children are visited in order.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
