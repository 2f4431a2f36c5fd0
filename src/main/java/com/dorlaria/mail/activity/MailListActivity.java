/*
 * Shows the current user's mails fetched by request 1051 in a list, with an empty-state text when
 * none come back. onCreate builds the adapter over the activity's own list, puts up a loading mask
 * and sends the request. The base class then calls queryMailsSuccess or queryMailsFail by the
 * names registered in registerRequestHandler, and both of them lift the mask.
 */
package com.dorlaria.mail.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpMails;
import com.dorlaria.mail.adapter.MailsAdapter;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.RequestNetChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's mailbox (action ".mail.list", an entry of the work tab): the mails of request 1051, newest first, in
 * {@link MailsAdapter}.
 */
public class MailListActivity extends BaseActivity {
    /**
     * The list instance the adapter is built on; each reply clears it in place and it is never
     * reassigned.
     */
    private final List<MpMails> mails = new ArrayList<>();
    private MailsAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_list);
        createCenterTitle(getString(R.string.mail_list_title));
        tvEmpty = (TextView) findViewById(R.id.tv_mails_empty);
        adapter = new MailsAdapter(this, mails);
        ((ListView) findViewById(R.id.lv_mails)).setAdapter(adapter);
        showMask();
        VPClient.sendRequest(1051, "userId", VPClient.getUserId());
    }

    @Override
    protected void registerRequestHandler() {
        // These strings must match the names of the public handler methods below.
        requestCompleteListener.put(1051, "queryMailsSuccess");
        requestErrorListener.put(1051, "queryMailsFail");
    }

    @SuppressWarnings("unchecked")
    public void queryMailsSuccess(HashMap<String, Object> result) {
        hideMask();
        // When "mails" is missing this is null, so the list stays empty and the empty text shows.
        List<MpMails> list = (List<MpMails>) result.get("mails");
        mails.clear();
        if (list != null) {
            adapter.addAll(list);
        }
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(mails.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void queryMailsFail(RequestErrorEvent error) {
        hideMask();
        RequestNetChecker.checkIsNetError(this, error);
    }
}
