/*
 * Lets the user pick members to remove from a meeting being booked. onCreate shows the members it
 * was given with an empty chosen list, so nothing starts checked, and it sends no requests. The
 * menu's done item splits the adapter's selection into user ids and department ids and returns
 * them under a custom result code.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.meeting.adapter.GroupMeetingMemberListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Removes members from a meeting being booked: the members it was given (extra "contact", List of
 * MpGroupMembers), none checked; "完成" hands back the checked ones as resultCode 20006 with long[] "userIds" and
 * "deptIds" (their sourceIds).
 */
public class RemoveMeetingGroupMemberListActivity extends BaseActivity {
    /**
     * Callers must compare resultCode with this value, not with RESULT_OK.
     */
    public static final int RESULT_CODE_REMOVE_MEMBER = 20006;

    private GroupMeetingMemberListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_group_member_list);
        createCenterTitle(getString(R.string.meeting_remove_person_str));
        List<MpGroupMembers> members = (List<MpGroupMembers>) getIntent().getSerializableExtra("contact");
        // A missing extra gives the adapter an empty list rather than null.
        if (members == null) {
            members = new ArrayList<>();
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupMeetingMemberListAdapter(this, members, null, new ArrayList<Long>(), new HashSet<Long>(),
                getIntent().getBooleanExtra("isSelect", true));
        adapter.setType(getIntent().getIntExtra("type", 1));
        list.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_more) {
            List<Long> users = new ArrayList<>();
            List<Long> depts = new ArrayList<>();
            // Members whose sourceCode is "DEPT" go to deptIds and all others to userIds, e.g.
            // DEPT "7" and USER "42" give deptIds [7] and userIds [42].
            for (MpGroupMembers member : adapter.getSelectedUsers()) {
                ("DEPT".equals(member.sourceCode) ? depts : users).add(Long.parseLong(member.sourceId));
            }
            Intent data = new Intent();
            data.putExtra("userIds", toArray(users));
            data.putExtra("deptIds", toArray(depts));
            setResult(RESULT_CODE_REMOVE_MEMBER, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unboxes into a primitive array because the extras are put as long[]; an empty list gives an
     * empty array.
     */
    static long[] toArray(List<Long> ids) {
        long[] array = new long[ids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ids.get(i);
        }
        return array;
    }

    @Override
    protected void registerRequestHandler() {
    }
}
