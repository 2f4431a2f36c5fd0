/*
 * Splits the stored active groups into two lists, keyed by the localized section titles, and keeps
 * only the titles of non-empty lists in sections. A child tap asks the adapter to toggle that
 * group's check. done then collects the checked groups in section order and answers only when at
 * least one is ticked.
 */
package com.dorlaria.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.contact.adapter.SelectContactGroupChatAdapter;
import com.dorlaria.db.DAOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The group picker: the user's groups (as the group sync stored them; those still active, status A), the company
 * groups (groupType ORG) and then the personal ones, each with a check box (SelectContactGroupChatAdapter keeps it
 * in MpGroups.isCheck). "Done" answers extra "groups": an ArrayList of the ticked MpGroups (isCheck true).
 */
public class SelectContactGroupActivity extends BaseActivity {
    private final List<String> sections = new ArrayList<>();
    /**
     * Keyed by section title. Both keys are put in before filling, so get never returns null for a
     * title in sections.
     */
    private final Map<String, List<MpGroups>> groups = new HashMap<>();
    private SelectContactGroupChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_group);
        createCenterTitle(getString(R.string.select_group_title));
        String company = getString(R.string.company_group_chat);
        String personal = getString(R.string.personal_group_chat);
        groups.put(company, new ArrayList<MpGroups>());
        groups.put(personal, new ArrayList<MpGroups>());
        List<MpGroups> all = DAOUtils.queryForAll(MpGroups.class);
        if (all != null) {
            for (MpGroups group : all) {
                if ("A".equalsIgnoreCase(group.groupStatus)) {
                    // Any other type, including null, goes to the personal list.
                    groups.get("ORG".equalsIgnoreCase(group.groupType) ? company : personal).add(group);
                }
            }
        }
        // The order is fixed, company first. An empty list gets no section, so the adapter's group
        // positions index sections, not the map.
        for (String section : new String[]{company, personal}) {
            if (!groups.get(section).isEmpty()) {
                sections.add(section);
            }
        }
        if (sections.isEmpty()) {
            toast(getString(R.string.no_group));
        }
        final ExpandableListView list = (ExpandableListView) findViewById(R.id.elv_select_group);
        adapter = new SelectContactGroupChatAdapter(this, sections, groups);
        list.setAdapter(adapter);
        // Every section starts expanded.
        for (int i = 0; i < sections.size(); i++) {
            list.expandGroup(i);
        }
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the click as handled.
                adapter.checkChangedChild(sections, groupPosition, childPosition);
                return true;
            }
        });
        findViewById(R.id.btn_select_group_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }

    private void done() {
        ArrayList<MpGroups> picked = new ArrayList<>();
        for (String section : sections) {
            for (MpGroups group : groups.get(section)) {
                // The flag is read from the same MpGroups instances the adapter toggled.
                if (group.isCheck) {
                    picked.add(group);
                }
            }
        }
        if (picked.isEmpty()) {
            toast(getString(R.string.select_group_none));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("groups", picked));
        finish();
    }
}
