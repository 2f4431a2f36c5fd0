package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.RequestParamsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks members of a group (extras: groupId; isSelect; isShowCurrentUser, whether the user himself is offered;
 * title; contact, the members already chosen by sourceId, who show checked and stay so). The members come from
 * request 287. "确定" answers RESULT_OK with contact: the members newly picked, as SelectedModel of type USER.
 */
public class AddMeetingGroupMemberListActivity extends BaseActivity {
    protected long groupId;
    protected boolean isShowCurrentUser;
    protected final Set<String> chosen = new HashSet<>();
    protected final List<MpGroupMembers> members = new ArrayList<>();
    protected ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        groupId = intent.getLongExtra("groupId", 0);
        isShowCurrentUser = intent.getBooleanExtra("isShowCurrentUser", false);
        Serializable contact = intent.getSerializableExtra("contact");
        if (contact instanceof List) {
            for (Object member : (List) contact) {
                if (member instanceof MpGroupMembers) {
                    chosen.add(((MpGroupMembers) member).sourceId);
                }
            }
        }
        setContentView(android.R.layout.list_content);
        String title = intent.getStringExtra("title");
        createCenterTitle(TextUtils.isEmpty(title) ? getTitle() : title);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Page page = new Page();
        page.setLength(1000);
        page.setCount(false);
        showMask();
        RequestParamsUtils.queryGroupMember(groupId, VPClient.getUserId(), page);
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(287, "queryGroupMembersSuccess");
        requestErrorListener.put(287, "queryGroupMembersFail");
    }

    public void queryGroupMembersSuccess(HashMap<String, Object> result) {
        hideMask();
        members.clear();
        List<String> names = new ArrayList<>();
        List<MpGroupMembers> list = result == null ? null : (List<MpGroupMembers>) result.get("members");
        if (list != null) {
            for (MpGroupMembers member : list) {
                if (!isShowCurrentUser && String.valueOf(VPClient.getUserId()).equals(member.sourceId)) {
                    continue;
                }
                members.add(member);
                names.add(member.memberName);
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names) {
            @Override
            public boolean isEnabled(int position) {
                return !chosen.contains(members.get(position).sourceId);
            }
        });
        for (int i = 0; i < members.size(); i++) {
            listView.setItemChecked(i, chosen.contains(members.get(i).sourceId));
        }
    }

    public void queryGroupMembersFail(RequestErrorEvent errEvent) {
        hideMask();
        toast(errEvent != null && !TextUtils.isEmpty(errEvent.errMsg) ? errEvent.errMsg : getString(R.string.request_error));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.sure).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<SelectedModel> picked = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            MpGroupMembers member = members.get(i);
            if (listView.isItemChecked(i) && !chosen.contains(member.sourceId)) {
                SelectedModel model = new SelectedModel();
                model.setContactId(Long.parseLong(member.sourceId));
                model.setModelId(member.memberId);
                model.setName(member.memberName);
                model.setAvatar(member.memberAvatar);
                model.setType(TextUtils.isEmpty(member.sourceCode) ? "USER" : member.sourceCode);
                picked.add(model);
            }
        }
        Intent data = new Intent();
        data.putExtra("contact", picked);
        setResult(RESULT_OK, data);
        finish();
        return true;
    }
}
