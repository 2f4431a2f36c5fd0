/*
 * Sends a friend request straight to the backend with RequestUtils.rest instead of a numbered
 * request, which is why registerRequestHandler registers nothing. The send button builds a JSON
 * body with the sender, the target and the trimmed remark, shows the mask, and each callback hides
 * it again. An errCode of "S" shows a toast and closes the screen; any other answer, or a network
 * error, shows a toast and keeps the screen open for another try.
 */
package com.dorlaria.contact.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a user (extra targetUserId) to become a friend, with a line of text for him; he finds the request under
 * his new friends (NewFriendActivity) and accepts or rejects it there.
 */
public class FriendValidationActivity extends BaseActivity {
    private long targetUserId;
    private EditText etRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_validation);
        createCenterTitle(getString(R.string.friend_validation));
        // A missing extra gives 0, which send() treats as no target, so a tap then does nothing.
        targetUserId = getIntent().getLongExtra("targetUserId", 0);
        etRemark = (EditText) findViewById(R.id.et_validation_remark);
        findViewById(R.id.btn_validation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        if (targetUserId <= 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("userId", VPClient.getUserId());
            body.put("targetUserId", targetUserId);
            // An empty remark is still sent, as an empty string.
            body.put("remark", etRemark.getText().toString().trim());
        } catch (JSONException e) {
            // A JSON error returns before the mask is shown, so there is nothing to hide.
            return;
        }
        showMask();
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.contact.svr.sendFriendRequest.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideMask();
                        if ("S".equalsIgnoreCase(response.optString("errCode"))) {
                            toast(getString(R.string.friend_request_sent));
                            finish();
                        } else {
                            String errMsg = response.optString("errMsg");
                            // The server's errMsg is shown when it has one; otherwise the generic
                            // failure text is shown.
                            toast(TextUtils.isEmpty(errMsg) ? getString(R.string.friend_request_fail) : errMsg);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideMask();
                        toast(getString(R.string.friend_request_fail));
                    }
                });
    }

    @Override
    protected void registerRequestHandler() {
    }
}
