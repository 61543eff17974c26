/*
 * Drives both chat paths under Robolectric: one-to-one messages through ConversationActivity, and
 * room messages through local broadcasts, each with WSService started as the signed-in user. The
 * other party is a bare WebSocket opened with an earlier user's melon token. Its incoming JSON
 * frames are collected in a thread-safe list that await polls. The remote user's token and name
 * are read from prefs before the local user signs up, since the later signUp leaves its own values
 * there for the service and screens.
 */
package com.lanvelor.muslimdatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class ChatTest extends AppTestBase {

    // the other user's device: a bare socket to the stand-in that keeps what it is sent
    static WebSocket otherDevice(String url, List<JSONObject> inbox) throws Exception {
        // Blocks for at most 10 seconds for the handshake; a timeout throws and fails the test.
        WebSocket socket = AsyncHttpClient.getDefaultInstance().websocket(url, null, null).get(10, TimeUnit.SECONDS);
        // Runs off the test thread, which is why callers pass a CopyOnWriteArrayList; a frame that
        // is not JSON raises a RuntimeException in the callback instead of being stored.
        socket.setStringCallback(s -> {
            try {
                inbox.add(new JSONObject(s));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return socket;
    }

    /**
     * Needs both "from" and "text" to match; optString gives an empty string for a missing key, so
     * a frame lacking either never matches a non-empty argument.
     */
    static boolean has(List<JSONObject> inbox, String from, String text) {
        for (JSONObject jo : inbox)
            if (from.equals(jo.optString("from")) && text.equals(jo.optString("text")))
                return true;
        return false;
    }

    @Test
    public void conversationReachesTheOtherUserAndShowsTheReply() throws Exception {
        String bob = newName("bob");
        signUp(bob);
        List<JSONObject> bobInbox = new CopyOnWriteArrayList<>();
        // Opened with the melon token read straight after bob's signUp; once alice signs up, prefs
        // hold her values instead.
        WebSocket bobSocket = otherDevice(SimpleConstants.MELON_WS_URL + "?token=" + prefs().getString("melon_token", ""), bobInbox);
        String alice = newName("alice");
        signUp(alice);
        // Runs WSService through onCreate and one start command (flags 0, start id 1) while alice
        // is the signed-in user.
        Robolectric.buildService(WSService.class).create().startCommand(0, 1);

        // talking_to names the recipient, so the screen built from this intent addresses bob.
        Intent intent = new Intent(app(), ConversationActivity.class).putExtra("talking_to", bob);
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ((EditText) conversation.findViewById(R.id.editTextMessage)).setText("Salam");
        conversation.findViewById(R.id.buttonSend).performClick();
        await(() -> has(bobInbox, alice, "Salam"));

        // The reply is addressed by username in "to"; alice's list must then show it as the second
        // row.
        bobSocket.send(new JSONObject().put("to", alice).put("text", "Aleykum salam").toString());
        ListView messages = (ListView) conversation.findViewById(R.id.listViewMessages);
        // Both rows must be present, the sent one first, and each is rendered as "sender: text".
        await(() -> messages.getCount() == 2);
        assertEquals(alice + ": Salam", messages.getItemAtPosition(0));
        assertEquals(bob + ": Aleykum salam", messages.getItemAtPosition(1));
        // Exactly one stored conversation with bob after a send and a receive, so the two messages
        // must not make two rows.
        assertEquals(1, DatabaseUtils.queryNumEntries(new SimpleSqliteHelper(app()).getReadableDatabase(),
                SimpleSqliteHelper.TABLE_CONVERSATIONS, SimpleSqliteHelper.CONVERSATION_WITH_USER + "=?", new String[]{bob}));
        bobSocket.close();
    }

    @Test
    public void roomMessagesGoOutAndComeInThroughTheCayirBroadcasts() throws Exception {
        signUp(newName("carol"));
        List<JSONObject> carolInbox = new CopyOnWriteArrayList<>();
        // Uri.encode escapes the room name so it stays a single valid query value.
        WebSocket carolSocket = otherDevice(SimpleConstants.CAYIR_URL + "?room=" + Uri.encode(SimpleConstants.CAYIR_ROOM)
                + "&token=" + prefs().getString("melon_token", ""), carolInbox);
        // Read before dave signs up, while prefs still hold carol's username.
        String carol = prefs().getString("username", "");
        String dave = newName("dave");
        signUp(dave);
        Robolectric.buildService(WSService.class).create().startCommand(0, 1);
        List<String> daveShown = new CopyOnWriteArrayList<>();
        // Records each room message WSService announces locally, in the same "from: text" form the
        // assertion below checks.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                daveShown.add(intent.getStringExtra("from") + ": " + intent.getStringExtra("text"));
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));

        // The outgoing broadcast carries only "text"; carol's socket must still receive it with
        // dave as "from".
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("text", "Hello room"));
        await(() -> has(carolInbox, dave, "Hello room"));
        // Sent to the room name, so the service has to rebroadcast it locally with carol as the
        // sender.
        carolSocket.send(new JSONObject().put("to", SimpleConstants.CAYIR_ROOM).put("text", "Hello Dave").toString());
        await(() -> daveShown.contains(carol + ": Hello Dave"));
        carolSocket.close();
    }
}
