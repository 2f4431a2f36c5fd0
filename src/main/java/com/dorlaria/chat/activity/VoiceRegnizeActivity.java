/*
 * Shows the recognized text of a voice message, passed in the extra "Result", under a fixed title;
 * a missing extra leaves the text view empty.
 */
package com.dorlaria.chat.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;

/** The text of a voice message (extra "Result": what the speech recognition heard). */
public class VoiceRegnizeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_regnize);
        createCenterTitle(getString(R.string.voice_regnize_title));
        ((TextView) findViewById(R.id.tv_voice_regnize_result)).setText(getIntent().getStringExtra("Result"));
    }

    @Override
    protected void registerRequestHandler() {
    }
}
