/*
 * Lets the user pick members of one group for a meeting. onCreate turns the numeric sourceIds of
 * the members already chosen into the chosen id list. It builds the adapter over the members list
 * and that chosen list, then asks request 287 for up to 1000 members. queryGroupMembersSuccess
 * fills the list and drops the current user unless asked to keep him. The menu's done item turns
 * the adapter's selection into SelectedModel results.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.meeting.adapter.GroupMeetingMemberListAdapter;
import com.dorlaria.request.RequestErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Picks members of a group (extra "groupId"; the members of request 287) for a meeting or a call. The members
 * already chosen (extra "contact", List of MpGroupMembers) show checked and locked; the current user shows only
 * with "isShowCurrentUser". "完成" hands back the newly checked ones as RESULT_OK with "contact", a List of
 * SelectedModel (type USER/DEPT, the member's sourceId as model and contact id).
 */
public class AddMeetingGroupMemberListActivity extends BaseActivity {
    private RecyclerView list;
    private GroupMeetingMemberListAdapter adapter;
    private final List<MpGroupMembers> members = new ArrayList<>();
    private final List<Long> chosen = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_group_member_list);
        String title = getIntent().getStringExtra("title");
        createCenterTitle(TextUtils.isEmpty(title) ? getString(R.string.meeting_choice_from_group_str) : title);
        List<MpGroupMembers> existing = (List<MpGroupMembers>) getIntent().getSerializableExtra("contact");
        if (existing != null) {
            for (MpGroupMembers member : existing) {
                // Only sourceIds made of digits are kept, so parseLong gets a number here; an
                // entry with an empty or non-numeric sourceId is simply not marked as chosen.
                if (!TextUtils.isEmpty(member.sourceId) && TextUtils.isDigitsOnly(member.sourceId)) {
                    chosen.add(Long.parseLong(member.sourceId));
                }
            }
        }
        list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the members list that queryGroupMembersSuccess fills later and the
        // chosen ids built above; "isSelect" defaults to true.
        adapter = new GroupMeetingMemberListAdapter(this, members, null, chosen, new HashSet<Long>(),
                getIntent().getBooleanExtra("isSelect", true));
        adapter.setType(getIntent().getIntExtra("type", 1));
        list.setAdapter(adapter);
        // One page from index 1 with room for 1000 members and no total count, so a group loads in
        // a single request and this screen has no paging.
        Page page = new Page();
        page.setBegin(1);
        page.setLength(1000);
        page.setCount(false);
        // A missing "groupId" extra sends 0.
        VPClient.sendRequest(287, "groupId", getIntent().getLongExtra("groupId", 0), "userId", VPClient.getUserId(),
                "page", page);
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(287, "queryGroupMembersSuccess");
        requestErrorListener.put(287, "queryGroupMembersFail");
    }

    public void queryGroupMembersSuccess(HashMap<String, Object> data) {
        List<MpGroupMembers> result = (List<MpGroupMembers>) data.get("members");
        // Each reply replaces the whole list; a missing "members" key leaves it empty.
        members.clear();
        boolean showMe = getIntent().getBooleanExtra("isShowCurrentUser", false);
        if (result != null) {
            for (MpGroupMembers member : result) {
                // The user id is compared as text with sourceId, e.g. user 42 is left out when
                // sourceId is "42", unless "isShowCurrentUser" is true.
                if (showMe || !String.valueOf(VPClient.getUserId()).equals(member.sourceId)) {
                    members.add(member);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void queryGroupMembersFail(RequestErrorEvent e) {
        // Falls back to the generic request error text when the server gave no message.
        toast(TextUtils.isEmpty(e.errMsg) ? getString(R.string.request_error) : e.errMsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The "more" menu item serves as the done button.
        if (item.getItemId() == R.id.item_more) {
            ArrayList<SelectedModel> selected = new ArrayList<>();
            for (MpGroupMembers member : adapter.getSelectedUsers()) {
                SelectedModel model = new SelectedModel();
                // Any sourceCode other than "DEPT", null included, is sent as USER.
                model.setType("DEPT".equals(member.sourceCode) ? "DEPT" : "USER");
                // The same sourceId fills both the model id and the contact id, e.g. "1024" gives
                // 1024 for each.
                model.setModelId(Long.parseLong(member.sourceId));
                model.setContactId(Long.parseLong(member.sourceId));
                model.setName(member.memberName);
                model.setAvatar(member.memberAvatar);
                selected.add(model);
            }
            Intent data = new Intent();
            data.putExtra("contact", selected);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
