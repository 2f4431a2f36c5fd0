/*
 * Shows the title, summary and link of the ShareBean passed in, and lets the user pick one contact
 * to send it to. The picker's answer arrives in onActivityResult, which builds the JSON content,
 * saves the message locally, sends it and closes the screen. The share field, set in onCreate, is
 * read again there, so the early finish when it is null keeps later code from reaching a null
 * bean.
 */
package com.dorlaria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.ShareBean;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares to a contact (ShareManager.toShareActivity): shows what extra "share" (a ShareBean) holds; "share to a
 * contact" opens the contact picker (SelectContactManager.shareToApp: one person) and sends the link to him as the
 * user's WEB message ({"responseContent":[{title, summary, link, cover}]}, shown by ChatWebView). Without a
 * "share" there is nothing to share: the screen says so and closes.
 */
public class ShareActivity extends BaseActivity {
    /**
     * Ties the picker's answer to this screen; onActivityResult ignores any other request code.
     */
    private static final int REQUEST_SHARE = 1201;
    private ShareBean share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        share = (ShareBean) getIntent().getSerializableExtra("share");
        // Checked before setContentView, so nothing is inflated for an empty share.
        if (share == null) {
            toast(getString(R.string.share_nothing));
            finish();
            // finish() does not end onCreate, so the return keeps the views from being set up.
            return;
        }
        setContentView(R.layout.activity_share);
        createCenterTitle(getString(R.string.share_title));
        ((TextView) findViewById(R.id.tv_share_title)).setText(share.title);
        ((TextView) findViewById(R.id.tv_share_summary)).setText(share.summary);
        ((TextView) findViewById(R.id.tv_share_link)).setText(share.link);
        findViewById(R.id.btn_share_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPClient.getInstance().getSelectContactManager().shareToApp(ShareActivity.this, REQUEST_SHARE);
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request or a missing result Intent leaves the screen open
        // with nothing sent.
        if (requestCode != REQUEST_SHARE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The picker puts its choice as a serializable list under "contact"; the cast is
        // unchecked.
        List<SelectedModel> receivers = (List<SelectedModel>) data.getSerializableExtra("contact");
        // Only the first receiver is used; a contact id of zero or below counts as no receiver.
        if (receivers == null || receivers.isEmpty() || receivers.get(0).getContactId() <= 0) {
            return;
        }
        String content;
        try {
            JSONObject entry = new JSONObject();
            entry.put("title", share.title);
            entry.put("summary", share.summary);
            entry.put("link", share.link);
            entry.put("cover", share.cover);
            // org.json drops a key whose value is null, so a share without a cover yields an entry
            // with no "cover" field.
            content = new JSONObject().put("responseContent", new JSONArray().put(entry)).toString();
        } catch (JSONException e) {
            // If the JSON cannot be built, nothing is sent and the screen stays open.
            return;
        }
        long userId = VPClient.getUserId();
        // Builds a single-chat WEB message from the current user to the chosen contact; its
        // display text is share_display filled with the title, or with "" when the title is empty.
        AbstractMsgHis msg = VPIMClient.getInstance().getDefaultMsgBean(null, receivers.get(0).getContactId(), userId,
                "SINGLE", "WEB", 0, 3, content,
                getString(R.string.share_display, TextUtils.isEmpty(share.title) ? "" : share.title), null);
        // The message is saved locally before it is sent, under the clientId the send call is then
        // given.
        DAOUtils.saveEntity(msg, 8);
        VPIMClient.getInstance().getMsgRequestManager().sendMessage(msg, userId, msg.clientId);
        toast(getString(R.string.share_sent, receivers.get(0).getName()));
        // The screen closes once the send is started and the toast names the receiver.
        finish();
    }
}
