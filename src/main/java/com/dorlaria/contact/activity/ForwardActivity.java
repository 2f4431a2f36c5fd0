package com.dorlaria.contact.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlaria.R;

/**
 * The screen a message is forwarded (or shared) from: the recent chats, and a search of this device's contacts and
 * groups (three of each, "see more" opens {@link ForwardShowAllContactActivity} for all of them). A tap answers
 * extra "contact": one SelectedModel (contactId; type SINGLE or USER for a person, GROUP for a group the user is
 * still in).
 */
public class ForwardActivity extends ForwardShowAllContactActivity {

    @Override
    protected void initUI() {
        super.initUI();
        final EditText etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction())) {
                    String key = etSearch.getText().toString().trim();
                    if (TextUtils.isEmpty(key)) {
                        showConversationUI();
                    } else {
                        searchDataFromLocal(key);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
