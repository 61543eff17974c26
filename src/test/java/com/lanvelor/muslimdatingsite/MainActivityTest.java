/*
 * Checks that MainActivity, opened right after signUp, shows the stored username, offers the
 * delete-profile button and starts WSService for chat.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void signedInUserSeesProfileAndSettingsAndChatStarts() throws Exception {
        String name = newName("main");
        signUp(name);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(name, ((TextView) activity.findViewById(R.id.textViewUsername)).getText().toString());
        assertNotNull(activity.findViewById(R.id.buttonDeleteProfile));
        // Takes the first service start recorded on the application, which must be WSService.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(WSService.class.getName(), service.getComponent().getClassName());
    }
}
