/*
 * Shows one conversation read from the local messages table and sends new lines out as a local
 * broadcast. showMessages reloads every row whose conversation_with equals the talking_to extra,
 * in id order. Sending writes nothing to the table here: a started MelonClientWrapper picks up the
 * MELON_MESSAGE_TO_SERVER broadcast, stores the line and announces it with
 * MELON_MESSAGE_TO_CLIENT. The receiver, registered only between onResume and onPause, reloads the
 * list when that announcement names this conversation.
 */
package com.lanvelor.muslimdatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends ActionBarActivity {
    /**
     * The other user's name from the talking_to extra; it filters both the table query and the
     * incoming broadcasts.
     */
    String talkingTo;
    List<String> messageList = new ArrayList<>();
    ArrayAdapter<String> messageAdapter;
    private SimpleSqliteHelper mSqliteHelper;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about other conversations are ignored; equals is called on talkingTo, so
            // a broadcast without the extra simply fails the match.
            if (talkingTo.equals(intent.getStringExtra("conversation_with")))
                showMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        talkingTo = getIntent().getStringExtra("talking_to");
        setTitle(talkingTo);
        mSqliteHelper = new SimpleSqliteHelper(this);
        ListView messagesListView = (ListView) findViewById(R.id.listViewMessages);
        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);
        Button sendButton = (Button) findViewById(R.id.buttonSend);
        messageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messageList);
        messagesListView.setAdapter(messageAdapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString().trim();
                // Blank or whitespace-only input sends nothing, and the text that is sent is the
                // trimmed one.
                if (TextUtils.isEmpty(text))
                    return;
                Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER);
                intent.putExtra("talking_to", talkingTo);
                intent.putExtra("text", text);
                // The line shows up in this list only once the wrapper has stored it and its own
                // MELON_MESSAGE_TO_CLIENT broadcast reaches the receiver.
                LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(intent);
                messageEditText.setText("");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));
        // Reloads on every resume because broadcasts that arrived while the activity was paused
        // were never received.
        showMessages();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    private void showMessages() {
        // The list is rebuilt from scratch rather than appended to, so a repeated broadcast cannot
        // duplicate lines.
        messageList.clear();
        Cursor cursor = mSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", new String[]{talkingTo},
                null, null, SimpleSqliteHelper.MESSAGE_ID);
        // Each row becomes "sender: text". For example, rows (alice, "hi") and (bob, "hey") become
        // "alice: hi" and "bob: hey".
        while (cursor.moveToNext()) {
            messageList.add(cursor.getString(0) + ": " + cursor.getString(1));
        }
        cursor.close();
        messageAdapter.notifyDataSetChanged();
    }
}
