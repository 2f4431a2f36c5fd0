/*
 * Builds its layout in code: an account field, a search button, and a list that fills the rest of
 * the height. search() sends the trimmed account through ContactRequestUtil, and its callback
 * replaces the contents of the users list that the adapter shares, then refreshes the adapter. A
 * row tap reads the same list by position, so the list and the adapter must stay in step.
 */
package com.dorlaria.contact.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.adapter.SearchNewFriendAdapter;
import com.dorlaria.contact.utils.ContactRequestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "Add friend" screen opened from the new-friends list: the user types an account and the users with that
 * account are looked up on the server and listed by name; a tap opens the user's profile, where he is asked to be
 * a friend.
 */
public class AddNewFriendActivity extends AppCompatActivity {
    private EditText etAccount;
    private SearchNewFriendAdapter adapter;
    /**
     * Shared with SearchNewFriendAdapter and only changed in place, so the adapter and the click
     * lookup always see the same rows.
     */
    private final List<MpUsers> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_friend_menu_add);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; for example, a density of 2.0 gives 32 px of padding on each
        // side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        etAccount = new EditText(this);
        // Giving the view an id lets Android save and restore the typed text when the activity is
        // recreated.
        etAccount.setId(R.id.et_add_friend_account);
        etAccount.setHint(R.string.input_account);
        etAccount.setSingleLine(true);
        etAccount.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(etAccount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnSearch = new Button(this);
        btnSearch.setId(R.id.btn_add_friend_search);
        btnSearch.setText(android.R.string.search_go);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        root.addView(btnSearch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(this);
        listView.setId(R.id.list_search_new_friend);
        adapter = new SearchNewFriendAdapter(this, users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes users directly; this works because the list has no header
                // rows.
                MpUsers user = users.get(position);
                VPClient.getInstance().toUserDetailActivity(AddNewFriendActivity.this, "targetUserId", user.userId,
                        "name", user.userName, "avatar", user.avatar);
            }
        });
        // A height of 0 with weight 1 makes the list take the space left below the field and the
        // button.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    private void search() {
        String account = etAccount.getText().toString().trim();
        // A blank account shows the hint as a toast and sends nothing.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.input_account, Toast.LENGTH_SHORT).show();
            return;
        }
        ContactRequestUtil.getUserByAccount(this, account, new ContactRequestUtil.RequestListener() {
            @Override
            public void onSuccess(Map result) {
                // Old results are dropped first, so each search shows only its own matches; a
                // missing "users" entry leaves the list empty.
                users.clear();
                List<?> found = (List<?>) result.get("users");
                if (found != null) {
                    for (Object item : found) {
                        // The entries must already be MpUsers objects; the cast fails on any other
                        // type.
                        users.add((MpUsers) item);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String errMsg) {
                // On failure the earlier results stay listed and only the server's message is
                // shown.
                Toast.makeText(AddNewFriendActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
