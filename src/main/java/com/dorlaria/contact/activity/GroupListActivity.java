/*
 * Loads the stored groups once in onCreate and keeps those with status A in the groups field,
 * which the adapter and the row click listener both index by position. A row tap asks the chat
 * module manager for the activity of type "GROUP" and opens it with the group's id and name. The
 * row's QR button opens GroupQrCodeActivity with the whole MpGroups.
 */
package com.dorlaria.contact.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.DAOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's groups (as the group sync, request 225, stored them; those still active, status A): a tap opens the
 * group's chat, its "QR code" the group's QR card (GroupQrCodeActivity).
 */
public class GroupListActivity extends BaseActivity {
    private final List<MpGroups> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_contact);
        createCenterTitle(getString(R.string.contact_tab_groups));
        List<MpGroups> all = DAOUtils.queryForAll(MpGroups.class);
        if (all != null) {
            for (MpGroups group : all) {
                // Case is ignored, so "a" passes as well. A null status is skipped, since
                // equalsIgnoreCase returns false for null.
                if ("A".equalsIgnoreCase(group.groupStatus)) {
                    groups.add(group);
                }
            }
        }
        if (groups.isEmpty()) {
            toast(getString(R.string.no_group));
        }
        ListView list = (ListView) findViewById(R.id.list_contact);
        list.setAdapter(new GroupAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as the index into groups because the adapter shows them in
                // the same order, with no extra rows.
                MpGroups group = groups.get(position);
                toActivity(VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("GROUP"), 0,
                        "id", group.groupId, "name", group.groupName);
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }

    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a view is inflated only when none is offered, and every field
            // below must be set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(GroupListActivity.this).inflate(R.layout.item_group_list, parent, false);
            }
            final MpGroups group = groups.get(position);
            ((TextView) convertView.findViewById(R.id.text_name)).setText(group.groupName);
            // The listener is set again on each bind, so a recycled row does not keep the handler
            // of the group it showed before.
            convertView.findViewById(R.id.tv_group_qr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toActivity(GroupQrCodeActivity.class, 0, "group", group);
                }
            });
            return convertView;
        }
    }
}
