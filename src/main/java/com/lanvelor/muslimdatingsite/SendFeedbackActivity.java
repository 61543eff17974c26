/*
 * Feedback form: the text extra can prefill it, and the send button shows the progress bar and
 * passes the text and the stored simple_token to APIHelper.sendFeedback.
 */
package com.lanvelor.muslimdatingsite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class SendFeedbackActivity extends ActionBarActivity {
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText feedbackEditText = (EditText) findViewById(R.id.editTextFeedback);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button sendButton = (Button) findViewById(R.id.buttonSend);
        String text = getIntent().getStringExtra("text");
        // A null extra leaves the layout's own initial text in place.
        if (text != null)
            feedbackEditText.setText(text);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // The token is read at click time, and the text is sent as typed, untrimmed and
                // even when empty.
                APIHelper.sendFeedback(SendFeedbackActivity.this, mSharedPreferences.getString("simple_token", ""),
                        feedbackEditText.getText().toString(), progressBar);
            }
        });
    }
}
