/*
 * Lets the user type a text post and publish it. onSendClick checks the text, shows the mask and
 * sends the post. The mask stays up until publishWorkCircleSuccess or publishWorkCircleFail hides
 * it, and only the success handler closes the screen.
 */
package com.dorlaria.circle.activity;

import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.circle.widget.SendButtonActionProvider;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.RequestNetChecker;

import java.util.HashMap;

/**
 * Publishes a text-only post to the work circle. The toolbar's {@link SendButtonActionProvider} signals a tap as the
 * event what = -1001; this screen then sends the text (request 1082) and closes when the post is stored.
 */
public class WorkCirclePublishTextActivity extends BaseActivity {
    private EditText etText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_circle_publish_text);
        createCenterTitle(getString(R.string.work_circle_publish_title));
        etText = (EditText) findViewById(R.id.et_work_circle_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_work_circle_send, menu);
        return true;
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(-1001, "onSendClick");
        requestCompleteListener.put(1082, "publishWorkCircleSuccess");
        requestErrorListener.put(1082, "publishWorkCircleFail");
    }

    /** The send button was tapped. */
    public void onSendClick(HashMap<String, Object> none) {
        // The text is trimmed, so a text of only spaces counts as empty and is never sent.
        String text = etText.getText().toString().trim();
        if (text.isEmpty()) {
            toast(getString(R.string.work_circle_publish_empty));
            return;
        }
        // The mask is shown before the request, and each of the two 1082 handlers hides it, so
        // both must keep their hideMask call or the screen stays blocked.
        showMask();
        VPClient.sendRequest(1082, "userId", VPClient.getUserId(), "content", text);
    }

    public void publishWorkCircleSuccess(HashMap<String, Object> result) {
        hideMask();
        toast(getString(R.string.work_circle_publish_success));
        // The screen closes only after the server confirms the post.
        finish();
    }

    public void publishWorkCircleFail(RequestErrorEvent error) {
        hideMask();
        // The typed text stays in the field, so the user can send it again.
        RequestNetChecker.checkIsNetError(this, error);
    }
}
