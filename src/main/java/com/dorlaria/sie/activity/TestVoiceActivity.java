/*
 * Test screen for VoiceRecognition. One button starts recognition and writes the recognised text
 * into etSend. The other appends etSend's text as a new line of etResult and then clears etSend.
 * On finish, a non-empty etResult goes back to the caller as the "result" extra with RESULT_OK.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.sie.utils.VoiceRecognition;

public class TestVoiceActivity extends BaseActivity {

    public final static int RESULT_VOICE = 0x0001;

    private Button btnSend, btnRe;
    private EditText etSend, etResult;

    VoiceRecognition voiceRecognition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_voice);
        initUI();
    }

    private void initUI() {
        btnSend = (Button) findViewById(R.id.btnSend);
        etSend = (EditText) findViewById(R.id.etSend);
        btnRe = (Button) findViewById(R.id.btnRe);
        etResult = (EditText) findViewById(R.id.etResult);



        btnRe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new VoiceRecognition and callback are created on every tap and stored in the
                // field before start() is called.
                voiceRecognition = new VoiceRecognition(TestVoiceActivity.this, new VoiceRecognition.OnVoiceRecognizeCallBack() {
                    @Override
                    public void onRecordingStart() {
                        // The button label shows the busy text while recognition runs, and
                        // onRecognzeEnd restores it.
                        btnRe.setText("识别中..");
                    }

                    @Override
                    public void onRecordingStop() {

                    }

                    @Override
                    public void onVolumeChange(int volume) {

                    }

                    @Override
                    public void onResultNet(String result) {
                        etSend.setText(result);
                    }

                    @Override
                    public void onRecognzeEnd() {
                        btnRe.setText("识别");
                    }
                });
                voiceRecognition.start();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = etResult.getText().toString();

                // Example: with etResult "a" and etSend "b" the result is "a\nb". With an empty
                // etResult it becomes just "b", so there is no leading newline.
                if (TextUtils.isEmpty(text)) {
                    etResult.setText(etSend.getText().toString());
                } else {
                    etResult.setText(text + "\n" + etSend.getText().toString());
                }

                etSend.setText("");

            }
        });


    }

    @Override
    protected void registerRequestHandler() {

    }

    @Override
    public void finish() {
        // Because finish is overridden, the result is attached however the screen closes,
        // including the back button. With an empty etResult no result is set, and the caller gets
        // the default cancelled result with no data.
        if (!TextUtils.isEmpty(etResult.getText().toString())) {

            Intent data = new Intent();
            data.putExtra("result", etResult.getText().toString());
            setResult(RESULT_OK, data);
        }

        super.finish();
    }
}
