/*
 * Mirrors chat traffic into the local SQLite tables through a websocket at mUrl. onStart registers
 * a receiver for outgoing text and connects with the stored melon_token. A failed connect or a
 * closed socket schedules connect again after 5000 ms on the main looper, with no limit. Each
 * outgoing line is stored with is_seen_by_server 0 and sent at once only while a socket is open;
 * connected later resends the user's unsent rows and marks them 1. Incoming JSON goes through the
 * same store, which also keeps one conversation row per name. send, connected and receive are
 * synchronized on the wrapper, so they never interleave.
 */
package com.lanvelor.muslimdatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

// Keeps the signed-in user's chat socket open: MELON_MESSAGE_TO_SERVER broadcasts go out on it,
// what it delivers comes back as MELON_MESSAGE_TO_CLIENT broadcasts, and both are stored.
public class MelonClientWrapper {
    private final Context mContext;
    /**
     * The room subclass passes a URL that already ends in "&", and the plain constructor passes
     * one ending in "?", so appending "token=" always yields a valid query.
     */
    private final String mUrl, mMessageToServer, mMessageToClient, mRoom;
    private final SimpleSqliteHelper mSqliteHelper;
    /**
     * Bound to the main looper, so reconnect attempts run on the main thread no matter which
     * thread reported the failure.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until a connection succeeds and null again after it closes; send checks it to decide
     * between sending now and leaving the row for connected.
     */
    private WebSocket mWebSocket;
    /**
     * Re-read from preferences on every connect, so it follows whichever account is signed in at
     * that moment; it marks which stored rows are the user's own.
     */
    private String mUsername;
    /**
     * Makes onStart run only once, so a second call neither registers a second receiver nor opens
     * a second socket.
     */
    private boolean mStarted = false;

    public MelonClientWrapper(Context context) {
        this(context, SimpleConstants.MELON_WS_URL + "?", SimpleConstants.MELON_MESSAGE_TO_SERVER,
                SimpleConstants.MELON_MESSAGE_TO_CLIENT, null);
    }

    // room: the conversation that every message of this socket belongs to, or null for one-to-one chat
    protected MelonClientWrapper(Context context, String url, String messageToServer, String messageToClient, String room) {
        mContext = context;
        mUrl = url;
        mMessageToServer = messageToServer;
        mMessageToClient = messageToClient;
        mRoom = room;
        mSqliteHelper = new SimpleSqliteHelper(context);
        // made here, on the creating thread, so that the socket's thread never makes the tables a second time
        mSqliteHelper.getWritableDatabase();
    }

    public void onStart() {
        if (mStarted)
            return;
        mStarted = true;
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In a room every line goes to the room; otherwise it goes to the talking_to extra
                // of the broadcast.
                send(mRoom != null ? mRoom : intent.getStringExtra("talking_to"), intent.getStringExtra("text"));
            }
        }, new IntentFilter(mMessageToServer));
        connect();
    }

    private void connect() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUsername = sharedPreferences.getString("username", "");
        String token = sharedPreferences.getString("melon_token", "");
        // The token is URL-encoded and appended as the last query parameter.
        AsyncHttpClient.getDefaultInstance().websocket(mUrl + "token=" + Uri.encode(token), null,
                new AsyncHttpClient.WebSocketConnectCallback() {
                    @Override
                    public void onCompleted(Exception ex, WebSocket webSocket) {
                        if (ex != null) {
                            Log.d("wsclient", "connect failed " + mUrl, ex);
                            // Every failure retries with the same fixed 5000 ms delay.
                            reconnectLater();
                            return;
                        }
                        webSocket.setStringCallback(new WebSocket.StringCallback() {
                            @Override
                            public void onStringAvailable(String s) {
                                receive(s);
                            }
                        });
                        webSocket.setClosedCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                // Cleared before reconnecting, so sends during the gap are only
                                // stored and then flushed by connected.
                                mWebSocket = null;
                                reconnectLater();
                            }
                        });
                        connected(webSocket);
                    }
                });
    }

    private void reconnectLater() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, 5000);
    }

    // sends what was stored while the socket was closed
    private synchronized void connected(WebSocket webSocket) {
        // Assigned before the flush because sendToServer writes through mWebSocket.
        mWebSocket = webSocket;
        // A one-to-one socket takes every unsent row of the user that is not in CAYIR_ROOM, and
        // the room socket takes only that room's rows, so the two wrappers never resend each
        // other's messages. One bound argument serves both forms, and ordering by id resends lines
        // in the order they were typed.
        Cursor cursor = mSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_ID, SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH,
                        SimpleSqliteHelper.MESSAGE_TEXT, SimpleSqliteHelper.MESSAGE_UUID},
                SimpleSqliteHelper.MESSAGE_FROM_USER + "=? AND " + SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER + "=? AND "
                        + SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + (mRoom == null ? "<>?" : "=?"),
                new String[]{mUsername, "0", SimpleConstants.CAYIR_ROOM}, null, null, SimpleSqliteHelper.MESSAGE_ID);
        while (cursor.moveToNext()) {
            sendToServer(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        }
        cursor.close();
    }

    private synchronized void send(String to, String text) {
        String uuid = UUID.randomUUID().toString();
        // Stored before sending with is_seen_by_server 0, so the line survives a closed socket and
        // is picked up by connected on the next connection.
        long id = store(mUsername, to, text, uuid, "0");
        if (mWebSocket != null)
            sendToServer(id, to, text, uuid);
    }

    private void sendToServer(long id, String to, String text, String uuid) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("to", to);
            jo.put("text", text);
            jo.put("uuid", uuid);
            mWebSocket.send(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The row is marked 1 only after building and sending the JSON succeeds; a JSON error
        // returns early and leaves it 0 for the next flush.
        ContentValues values = new ContentValues();
        values.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, "1");
        mSqliteHelper.getWritableDatabase().update(SimpleSqliteHelper.TABLE_MESSAGES, values,
                SimpleSqliteHelper.MESSAGE_ID + "=?", new String[]{String.valueOf(id)});
    }

    private synchronized void receive(String s) {
        try {
            JSONObject jo = new JSONObject(s);
            String from = jo.getString("from");
            // A one-to-one message is filed under its sender and a room message under the room. A
            // missing uuid is stored as "", while a missing from or text drops the message with
            // only a log line.
            store(from, mRoom != null ? mRoom : from, jo.getString("text"), jo.optString("uuid", ""), "1");
        } catch (JSONException e) {
            Log.d("wsclient", "bad message " + s, e);
        }
    }

    private long store(String from, String with, String text, String uuid, String isSeenByServer) {
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        ContentValues conversation = new ContentValues();
        conversation.put(SimpleSqliteHelper.CONVERSATION_WITH_USER, with);
        // Stored in seconds, not milliseconds.
        conversation.put(SimpleSqliteHelper.CONVERSATION_UPDATED_AT, System.currentTimeMillis() / 1000);
        // A conversation counts as seen when its newest message is the user's own; any message
        // from someone else marks it unseen.
        conversation.put(SimpleSqliteHelper.CONVERSATION_IS_SEEN, from.equals(mUsername) ? 1 : 0);
        long conversationId;
        // Looks the conversation up by the other party's name: the first message inserts the row,
        // and later ones update its time and seen flag.
        Cursor cursor = db.query(SimpleSqliteHelper.TABLE_CONVERSATIONS, new String[]{SimpleSqliteHelper.CONVERSATION_ID},
                SimpleSqliteHelper.CONVERSATION_WITH_USER + "=?", new String[]{with}, null, null, null);
        if (cursor.moveToFirst()) {
            conversationId = cursor.getLong(0);
            db.update(SimpleSqliteHelper.TABLE_CONVERSATIONS, conversation,
                    SimpleSqliteHelper.CONVERSATION_ID + "=?", new String[]{String.valueOf(conversationId)});
        } else {
            conversationId = db.insert(SimpleSqliteHelper.TABLE_CONVERSATIONS, null, conversation);
        }
        cursor.close();

        ContentValues message = new ContentValues();
        message.put(SimpleSqliteHelper.MESSAGE_FROM_USER, from);
        message.put(SimpleSqliteHelper.MESSAGE_TEXT, text);
        message.put(SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH, with);
        message.put(SimpleSqliteHelper.MESSAGE_CONVERSATION_ID, conversationId);
        message.put(SimpleSqliteHelper.MESSAGE_UUID, uuid);
        message.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, isSeenByServer);
        message.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_PERSON, "0");
        // is_seen_by_person always starts at 0, for sent and received messages alike.
        long id = db.insert(SimpleSqliteHelper.TABLE_MESSAGES, null, message);

        // Every stored message, sent or received, is announced; this is how an open
        // ConversationActivity comes to show the user's own lines.
        Intent intent = new Intent(mMessageToClient);
        intent.putExtra("from", from);
        intent.putExtra("conversation_with", with);
        intent.putExtra("text", text);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        return id;
    }
}
