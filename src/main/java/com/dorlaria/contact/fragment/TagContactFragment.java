/*
 * Each time the page is built or searched, it reads the stored friends, drops the user's own row,
 * and sorts the rest by pinyin. It may then put a card for the user first. Ticks go into the
 * host's child map, keyed by contactSourceId. canSelect decides which rows may be ticked, and
 * "select all", the single ticks and the right menu all consult it. The tree's column panel is
 * hidden, so the column callbacks return tabs or do nothing.
 */
package com.dorlaria.contact.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.utils.CharacterParser;
import com.dorlaria.db.DAOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The picker's page of the user's contacts (the friends stored by the contacts tab), in the order of their
 * names' pinyin, each to tick (keyed by the contact's user id). With the host's addMySelf the user himself is
 * listed first (a card of his own); the search finds contacts whose name, remark or pinyin holds the text.
 */
public class TagContactFragment extends TagAbstractFragment {
    /**
     * Turns a name into its pinyin when a contact has no stored pinyin.
     */
    private final CharacterParser parser = new CharacterParser();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This page has no columns to browse, so the panel above the tree is hidden.
        scanTreeView.hidePanel();
        showContacts(loadContacts());
        return view;
    }

    @Override
    protected void registerRequestHandler() {
    }

    /** The user's contacts by pinyin, the user himself first when the host asks for him. */
    protected List<MpContactsV> loadContacts() {
        List<MpContactsV> contacts = new ArrayList<>();
        List<MpContactsV> local = DAOUtils.queryForAll(MpContactsV.class);
        if (local != null) {
            for (MpContactsV contact : local) {
                // The user's own row from the database is dropped here, so he can appear at most
                // once: as the self card added below.
                if (contact.contactSourceId != VPClient.getUserId()) {
                    contacts.add(contact);
                }
            }
        }
        Collections.sort(contacts, new Comparator<MpContactsV>() {
            @Override
            public int compare(MpContactsV a, MpContactsV b) {
                // Comparing lowercase pinyin puts, for example, "li" before "wang", whatever the
                // names' original case.
                return pinyin(a).compareTo(pinyin(b));
            }
        });
        MpUsers me = VPClient.getInstance().getCurrentUser();
        if (host() != null && host().isAddMySelf() && me != null) {
            MpContactsV self = new MpContactsV();
            self.contactType = "USER";
            self.contactId = me.userId;
            self.contactSourceId = me.userId;
            self.contactName = me.userName;
            self.contactAvatar = me.avatar;
            // The self card goes in after sorting, so it stays first regardless of its name.
            contacts.add(0, self);
        }
        return contacts;
    }

    protected String pinyin(MpContactsV contact) {
        if (!TextUtils.isEmpty(contact.contactPyName)) {
            return contact.contactPyName.toLowerCase();
        }
        // Falls back to converting the name, with an empty key when that yields null, so the
        // compare never meets null.
        String name = parser.getSelling(contact.contactName);
        return name == null ? "" : name;
    }

    protected void showContacts(List<?> rows) {
        data.clear();
        data.addAll(rows);
        notifyRefreshUI();
        // The right menu is recomputed for the new rows: shown when any row can be ticked, and
        // ticked when all such rows are.
        showRightMenu(needShowRightMenu(), isSelectAll());
    }

    /** Whether the contact can be ticked: not picked before the picker opened, and not the user unless allowed. */
    protected boolean canSelect(MpContactsV contact) {
        // The user can be ticked only when the host allows picking oneself. Without a host, he
        // never can.
        if (contact.contactSourceId == VPClient.getUserId() && (host() == null || !host().isSelectMyself())) {
            return false;
        }
        // A null map means only the ids passed in before the picker opened count; current ticks
        // don't block a row.
        return !childIdExist(contact.contactSourceId, getSelectedEmp(), getSelectedContact(), null);
    }

    @Override
    public void search(String text) {
        List<MpContactsV> found = new ArrayList<>();
        // Name and remark are matched case-sensitively with the raw text, and pinyin with the
        // lowercased text. For example, "ZH" matches pinyin "zhang" but not a name "Zhang".
        String key = text.toLowerCase();
        // Each search reloads the full list from the database, so an empty text shows everyone
        // again.
        for (MpContactsV contact : loadContacts()) {
            if (contains(contact.contactName, text) || contains(contact.remarkName, text) || pinyin(contact).contains(key)) {
                found.add(contact);
            }
        }
        showContacts(found);
    }

    private static boolean contains(String value, String text) {
        return value != null && value.contains(text);
    }

    @Override
    protected void onCheckBoxClick(CheckBox checkbox) {
        Object opt = checkbox.getTag();
        if (opt instanceof MpContactsV) {
            MpContactsV contact = (MpContactsV) opt;
            // A row that may not be ticked is unticked again on the spot and nothing is stored.
            if (!canSelect(contact)) {
                checkbox.setChecked(false);
                return;
            }
            if (checkbox.isChecked()) {
                addSelectChildItem(contact.contactSourceId, contact, true);
                // After a tick, the "select all" box is ticked only if every tickable row is now
                // in the map.
                showRightMenu(true, isSelectAll());
            } else {
                removeSelectChildItem(contact.contactSourceId, contact, true);
                // After an untick, at least one tickable row is off, so "select all" is unticked
                // without a scan.
                showRightMenu(true, false);
            }
        }
    }

    @Override
    protected boolean isSelectAll() {
        // With no tickable rows the result stays false. For example, three tickable rows with two
        // ticked gives false, and all three ticked gives true.
        boolean any = false;
        for (Object opt : data) {
            if (opt instanceof MpContactsV && canSelect((MpContactsV) opt)) {
                any = true;
                // A missing child map counts as nothing ticked.
                if (getChildMap() == null || !getChildMap().containsKey(((MpContactsV) opt).contactSourceId)) {
                    return false;
                }
            }
        }
        return any;
    }

    @Override
    protected boolean needShowRightMenu() {
        for (Object opt : data) {
            if (opt instanceof MpContactsV && canSelect((MpContactsV) opt)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void selectAll() {
        for (Object opt : data) {
            if (opt instanceof MpContactsV && canSelect((MpContactsV) opt)) {
                // Refreshing is held back per row and done once after the loop.
                addSelectChildItem(((MpContactsV) opt).contactSourceId, opt, false);
            }
        }
        notifyRefreshUI();
    }

    @Override
    protected void cancleSelectAll() {
        for (Object opt : data) {
            if (opt instanceof MpContactsV) {
                // Every contact row's id is removed, including ones that could not be ticked.
                removeSelectChildItem(((MpContactsV) opt).contactSourceId, opt, false);
            }
        }
        notifyRefreshUI();
    }

    @Override
    public boolean handlePushMsg(List<MpMsgHis> msgList) {
        // This page ignores pushed messages.
        return false;
    }

    @Override
    public List<Object> columnData() {
        // The tree asks for its columns through the listener; this page returns tabs, and
        // getColumnName labels each entry by its String.valueOf form.
        return tabs;
    }

    @Override
    public String getColumnName(int position) {
        return String.valueOf(tabs.get(position));
    }

    @Override
    public void onColumnClick(int position, Object column) {
    }

    @Override
    public void deleteBtn() {
    }
}
