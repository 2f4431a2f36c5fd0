package com.dorlaria.contact.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.contact.beans.MyContactTagItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The picker's page of the user's contacts sorted into groups, one a letter (the first of a name's pinyin; "#" for
 * the others; the user himself, when listed, under his own letter too). A group opens as a column of the tree with
 * its contacts to tick; the first column goes back to the groups.
 */
public class TagLocalGroupFragment extends TagContactFragment implements AdapterView.OnItemClickListener {
    private static final String TOP = "#top";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        scanTreeView.setOnItemClickListener(this);
        showGroups();
        return view;
    }

    private static String letterOf(String pinyin) {
        char first = pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    /** The groups, by letter, with the number of contacts in each. */
    private void showGroups() {
        Map<String, MyContactTagItem> groups = new LinkedHashMap<>();
        for (MpContactsV contact : loadContacts()) {
            String letter = letterOf(pinyin(contact));
            MyContactTagItem group = groups.get(letter);
            if (group == null) {
                group = new MyContactTagItem();
                group.tagId = letter.charAt(0);
                group.tagName = letter;
                groups.put(letter, group);
            }
            group.num++;
        }
        tabs.clear();
        scanTreeView.hidePanel();
        showContacts(new ArrayList<>(groups.values()));
    }

    private void showGroup(MyContactTagItem group) {
        List<MpContactsV> members = new ArrayList<>();
        for (MpContactsV contact : loadContacts()) {
            if (letterOf(pinyin(contact)).equals(group.tagName)) {
                members.add(contact);
            }
        }
        if (tabs.isEmpty()) {
            tabs.add(TOP);
        }
        tabs.add(group);
        scanTreeView.initTabColumn();
        scanTreeView.showPanel();
        showContacts(members);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MyContactTagItem) {
            showGroup((MyContactTagItem) item);
        }
    }

    @Override
    public String getColumnName(int position) {
        Object column = tabs.get(position);
        return column instanceof MyContactTagItem ? ((MyContactTagItem) column).tagName : getString(com.dorlaria.R.string.local_group);
    }

    @Override
    public void onColumnClick(int position, Object column) {
        if (position == 0) {
            showGroups();
        }
    }
}
