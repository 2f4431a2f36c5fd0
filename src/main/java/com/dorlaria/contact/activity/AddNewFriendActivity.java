package com.dorlaria.contact.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.utils.ContactRequestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "Add friend" screen opened from the new-friends list: the user types an account and the users with that
 * account are looked up on the server and listed by name.
 */
public class AddNewFriendActivity extends AppCompatActivity {
    private EditText etAccount;
    private ArrayAdapter<String> adapter;
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_friend_menu_add);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        etAccount = new EditText(this);
        etAccount.setHint(R.string.input_account);
        etAccount.setSingleLine(true);
        etAccount.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(etAccount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnSearch = new Button(this);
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
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    private void search() {
        String account = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.input_account, Toast.LENGTH_SHORT).show();
            return;
        }
        ContactRequestUtil.getUserByAccount(this, account, new ContactRequestUtil.RequestListener() {
            @Override
            public void onSuccess(Map result) {
                names.clear();
                List<?> users = (List<?>) result.get("users");
                if (users != null) {
                    for (Object item : users) {
                        MpUsers user = (MpUsers) item;
                        names.add(TextUtils.isEmpty(user.userName) ? user.userCode : user.userName);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String errMsg) {
                Toast.makeText(AddNewFriendActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
