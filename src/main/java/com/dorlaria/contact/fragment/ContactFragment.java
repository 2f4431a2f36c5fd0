package com.dorlaria.contact.fragment;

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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.contact.activity.NewFriendActivity;
import com.dorlaria.contact.activity.OrgActivity;
import com.dorlaria.contact.event.ContactEvent;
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
 * The contacts tab: rows for the new friends, the groups and the org tree, then the user's friends (MpContactsV,
 * loaded from the server when the tab opens and whenever the friends change: ContactEvent 4660). A friend opens
 * his profile.
 */
public class ContactFragment extends BaseMainFragment {
    private final List<MpContactsV> contacts = new ArrayList<>();
    private ContactAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        ListView list = (ListView) root.findViewById(R.id.list_contact);
        list.addHeaderView(entry(inflater, list, R.string.new_friend, new Intent(getActivity(), NewFriendActivity.class)));
        list.addHeaderView(entry(inflater, list, R.string.contact_tab_org, new Intent(getActivity(), OrgActivity.class)));
        adapter = new ContactAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof MpContactsV) {
                    MpContactsV contact = (MpContactsV) item;
                    VPClient.getInstance().toUserDetailActivity(getActivity(), "targetUserId", contact.contactSourceId,
                            "name", contact.contactName, "avatar", contact.contactAvatar, "isFriend", "Y");
                }
            }
        });
        showLocal();
        queryContacts();
        return root;
    }

    private View entry(LayoutInflater inflater, ViewGroup parent, int name, final Intent target) {
        View row = inflater.inflate(R.layout.contact_local_group_item, parent, false);
        ((ImageView) row.findViewById(R.id.img_avatar)).setImageResource(R.drawable.default_group);
        ((TextView) row.findViewById(R.id.tv_name)).setText(name);
        row.findViewById(R.id.tv_num).setVisibility(View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(target);
            }
        });
        return row;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        super.onEventMainThread(event);
        if (event instanceof ContactEvent && ((ContactEvent) event).type == 4660) {
            showLocal();
            queryContacts();
        }
    }

    private void showLocal() {
        contacts.clear();
        List<MpContactsV> local = DAOUtils.queryForAll(MpContactsV.class);
        if (local != null) {
            contacts.addAll(local);
        }
        adapter.notifyDataSetChanged();
    }

    /** The friends at the server replace the local ones. */
    private void queryContacts() {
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
                        if (!"S".equalsIgnoreCase(response.optString("errCode")) || response.optJSONArray("contacts") == null) {
                            return;
                        }
                        List<MpContactsV> list = new GsonBuilder().create().fromJson(response.optJSONArray("contacts").toString(),
                                new TypeToken<List<MpContactsV>>() {
                                }.getType());
                        try {
                            Dao<MpContactsV, Long> dao = VPClient.getDao(MpContactsV.class);
                            dao.deleteBuilder().delete();
                            for (MpContactsV contact : list) {
                                dao.createOrUpdate(contact);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_tree_item, parent, false);
                convertView.findViewById(R.id.img_arrow).setVisibility(View.GONE);
            }
            MpContactsV contact = contacts.get(position);
            ImageLoaderUtils.loadAvatar(parent.getContext(), (ImageView) convertView.findViewById(R.id.img_avatar),
                    contact.contactAvatar);
            ((TextView) convertView.findViewById(R.id.text_name)).setText(
                    TextUtils.isEmpty(contact.remarkName) ? contact.contactName : contact.remarkName);
            return convertView;
        }
    }
}
