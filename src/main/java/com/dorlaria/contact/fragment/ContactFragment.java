/*
 * The contacts tab lists four header rows (new friends, org tree, groups, start a group chat)
 * above the user's friends. Friends are read from the local MpContactsV table first and then
 * refreshed from the server, which rewrites that table and redraws the list. The group-chat row
 * opens the picker for a result. The picked people are passed to GroupManager, with this fragment
 * registered as the create listener until either callback fires. On success, the new group's chat
 * opens.
 */
package com.dorlaria.contact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.manager.GroupManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.activity.GroupListActivity;
import com.dorlaria.contact.activity.NewFriendActivity;
import com.dorlaria.contact.activity.OrgActivity;
import com.dorlaria.contact.activity.SelectContactActivity;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.contact.event.ContactEvent;
import com.dorlaria.contact.utils.Constant;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.utils.ImageLoaderUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab: rows for the new friends, the org tree and the groups, then the user's friends (MpContactsV,
 * loaded from the server when the tab opens and whenever the friends change: ContactEvent 4660). A friend opens
 * his profile. "Start a group chat" picks colleagues in the org tree (SelectContactActivity) and makes an ORG group
 * of them (GroupManager, request 145), whose chat then opens.
 */
public class ContactFragment extends BaseMainFragment implements GroupManager.GroupCreateListener {
    /**
     * Request code for the picker result; onActivityResult only acts on this code.
     */
    static final int REQUEST_CREATE_GROUP = 145;

    /**
     * The friends shown below the headers; showLocal refills it from the database.
     */
    private final List<MpContactsV> contacts = new ArrayList<>();
    private ContactAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        ListView list = (ListView) root.findViewById(R.id.list_contact);
        // Headers are added before setAdapter, so the ListView wraps the adapter with them. List
        // positions therefore include the four header rows.
        list.addHeaderView(entry(inflater, list, R.string.new_friend, new Intent(getActivity(), NewFriendActivity.class)));
        list.addHeaderView(entry(inflater, list, R.string.contact_tab_org, new Intent(getActivity(), OrgActivity.class)));
        list.addHeaderView(entry(inflater, list, R.string.contact_tab_groups, new Intent(getActivity(), GroupListActivity.class)));
        Intent createGroup = new Intent(getActivity(), SelectContactActivity.class)
                .putExtra("selectParent", true)
                .putExtra("groupType", "ORG")
                .putExtra("pageTitle", new String[]{getString(R.string.contact_tab_org)})
                .putExtra("fragmentFullName", new String[]{Constant.TAG_ORG_FRAGMENT_FULL_NAME});
        list.addHeaderView(entry(inflater, list, R.string.start_group_chat, createGroup));
        adapter = new ContactAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition maps past the headers, and header rows carry no data. Only a
                // friend row yields an MpContactsV, so the type check stands in for position
                // arithmetic.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof MpContactsV) {
                    MpContactsV contact = (MpContactsV) item;
                    VPClient.getInstance().toUserDetailActivity(getActivity(), "targetUserId", contact.contactSourceId,
                            "name", contact.contactName, "avatar", contact.contactAvatar, "isFriend", "Y");
                }
            }
        });
        // The adapter must already exist here, because showLocal calls notifyDataSetChanged on it.
        showLocal();
        // The stored friends show at once, and the server reply replaces them when it arrives.
        queryContacts();
        return root;
    }

    /**
     * Builds a header row with the group icon and no count. The click listener on the row itself
     * handles the tap, so the list's item listener has nothing to do for it.
     */
    private View entry(LayoutInflater inflater, ViewGroup parent, int name, final Intent target) {
        View row = inflater.inflate(R.layout.contact_local_group_item, parent, false);
        ((ImageView) row.findViewById(R.id.img_avatar)).setImageResource(R.drawable.default_group);
        ((TextView) row.findViewById(R.id.tv_name)).setText(name);
        row.findViewById(R.id.tv_num).setVisibility(View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the picker intent is started for a result, so its picks come back to
                // onActivityResult under REQUEST_CREATE_GROUP. getComponent is set because each
                // target was built with an explicit class.
                if (target.getComponent().getClassName().equals(SelectContactActivity.class.getName())) {
                    startActivityForResult(target, REQUEST_CREATE_GROUP);
                } else {
                    startActivity(target);
                }
            }
        });
        return row;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREATE_GROUP && resultCode == Activity.RESULT_OK && data != null) {
            // The picker returns its picks as a serialized list under "contact".
            List<SelectedModel> picked = (List<SelectedModel>) data.getSerializableExtra("contact");
            GroupManager groups = VPIMClient.getInstance().getGroupManager();
            // Registering comes before the create call so the success or failure callback reaches
            // this fragment. Both callbacks unregister it again.
            groups.registerGroupCreateLsitener(this);
            // The mask stays up until one of the callbacks hides it.
            showMask();
            groups.createGroupWithUsers(picked, "ORG", VPClient.getInstance().getCurrentUserOrgId());
        }
    }

    @Override
    public boolean onGroupCreateSuccess(MpGroups group, List<MpGroupMembers> member) {
        hideMask();
        // Unregistering here means a later group creation elsewhere won't call back into this
        // fragment.
        VPIMClient.getInstance().getGroupManager().unregisterGroupCreateListener(this);
        // The fragment may have been detached while the server worked; without an activity there
        // is nothing to start the chat from.
        if (group != null && getActivity() != null) {
            // The chat screen class for "GROUP" comes from the chat module's type manager. It
            // receives the new group's id and name.
            startActivity(new Intent(getActivity(), VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("GROUP"))
                    .putExtra("id", group.groupId).putExtra("name", group.groupName));
        }
        return true;
    }

    @Override
    public boolean onGroupCreateFail(String errmsg) {
        hideMask();
        VPIMClient.getInstance().getGroupManager().unregisterGroupCreateListener(this);
        if (getActivity() != null) {
            // The server's message is preferred, with a generic text when it is empty.
            Toast.makeText(getActivity(), TextUtils.isEmpty(errmsg) ? getString(R.string.create_group_fail) : errmsg,
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        // The superclass call keeps the request-answer dispatch working for events this override
        // doesn't handle.
        super.onEventMainThread(event);
        // A change of friends reloads the list from the database, then from the server.
        if (event instanceof ContactEvent && ((ContactEvent) event).type == 4660) {
            showLocal();
            queryContacts();
        }
    }

    private void showLocal() {
        contacts.clear();
        // A null result from the database is treated as no friends.
        List<MpContactsV> local = DAOUtils.queryForAll(MpContactsV.class);
        if (local != null) {
            contacts.addAll(local);
        }
        adapter.notifyDataSetChanged();
    }

    /** The friends at the server replace the local ones. */
    private void queryContacts() {
        // If building the body fails, no request is sent and the list keeps what showLocal put
        // there.
        JSONObject body = new JSONObject();
        try {
            body.put("userId", VPClient.getUserId());
        } catch (JSONException e) {
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.contact.svr.queryContacts.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only an errCode of "S" (any case) together with a contacts array counts
                        // as success; any other reply leaves the table and list as they were.
                        if (!"S".equalsIgnoreCase(response.optString("errCode")) || response.optJSONArray("contacts") == null) {
                            return;
                        }
                        List<MpContactsV> list = new GsonBuilder().create().fromJson(response.optJSONArray("contacts").toString(),
                                new TypeToken<List<MpContactsV>>() {
                                }.getType());
                        try {
                            Dao<MpContactsV, Long> dao = VPClient.getDao(MpContactsV.class);
                            // The table is emptied first, so friends missing from the reply
                            // disappear locally. Writing then goes one row at a time.
                            dao.deleteBuilder().delete();
                            for (MpContactsV contact : list) {
                                dao.createOrUpdate(contact);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Guards against a reply that arrives before the view and adapter exist.
                        if (adapter != null) {
                            showLocal();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions within the friends only; the ListView accounts for the header
            // offset.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The arrow is hidden once, at inflation; recycled rows keep it hidden.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_tree_item, parent, false);
                convertView.findViewById(R.id.img_arrow).setVisibility(View.GONE);
            }
            MpContactsV contact = contacts.get(position);
            // The remark name wins over the contact's own name when the user has set one.
            ImageLoaderUtils.loadAvatar(parent.getContext(), (ImageView) convertView.findViewById(R.id.img_avatar),
                    contact.contactAvatar);
            ((TextView) convertView.findViewById(R.id.text_name)).setText(
                    TextUtils.isEmpty(contact.remarkName) ? contact.contactName : contact.remarkName);
            return convertView;
        }
    }
}
