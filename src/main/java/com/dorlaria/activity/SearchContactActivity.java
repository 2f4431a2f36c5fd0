/*
 * Lists up to one page of colleagues that match the "searchKey" extra, showing only their names.
 * Tapping a row records that colleague's avatar, id and name with the user info manager, then
 * opens the single-chat screen with his id and name. The contacts list and the adapter's names are
 * built in the same order, so a row position indexes both.
 */
package com.dorlaria.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.utils.SearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All the colleagues that match the search (the "more" of the search's contact section). Extras "searchType" and
 * "searchKey". A colleague opens the single chat with him.
 */
public class SearchContactActivity extends BaseActivity {
    /**
     * Only page 1 is requested at this size, so matches past the first 50 are not shown.
     */
    private static final long PAGE_SIZE = 50;

    /**
     * Holds the beans behind the rows: row i shows contacts.get(i).contactName.
     */
    private final List<MpContactsV> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        createCenterTitle(getString(R.string.contact_tip));
        String searchKey = getIntent().getStringExtra("searchKey");
        contacts.addAll(SearchUtil.searchColleages(searchKey, 1, PAGE_SIZE));
        List<String> names = new ArrayList<>();
        for (MpContactsV contact : contacts) {
            names.add(contact.contactName);
        }
        ListView list = (ListView) findViewById(R.id.lv_search_contact);
        // When the search finds no colleague, tv_no_data is shown instead of the empty list.
        list.setEmptyView(findViewById(R.id.tv_no_data));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the clicked position maps straight onto
                // contacts.
                MpContactsV contact = contacts.get(position);
                MpUserBaseIinfo userInfo = new MpUserBaseIinfo();
                userInfo.avatar = contact.contactAvatar;
                userInfo.userId = contact.contactSourceId;
                userInfo.userName = contact.contactName;
                // Stores the colleague's avatar, id and name before the chat opens.
                VPClient.getInstance().getUserInfoManager().updateUserBaseInfo(userInfo);
                // The chat screen's class comes from the chat module's type manager for "SINGLE";
                // the extras are the colleague's source id and name.
                toActivity(VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("SINGLE"), 0,
                        "id", contact.contactSourceId, "name", contact.contactName);
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }
}
