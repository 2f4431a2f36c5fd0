/*
 * A search box view that inflates layout_public_search into itself and wires three listeners to
 * the input and the clear button. The editor action reports a search. The text watcher keeps the
 * clear button shown only while there is text and reports every emptying. The clear button just
 * empties the box, so its click reaches the caller through the watcher. Only one
 * OnPubicSearchListener is kept, and it may be null.
 */
package com.dorlaria.contact.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;

/**
 * A search box: the keyboard's search key reports the text to {@link OnPubicSearchListener#onSearch}; emptying the
 * box (by hand or with the clear button) reports {@link OnPubicSearchListener#onClear}.
 */
public class PublicSearch extends LinearLayout {
    private EditText etInput;
    private ImageView ivClear;
    private OnPubicSearchListener listener;

    public interface OnPubicSearchListener {
        void onSearch(String token);

        void onClear();
    }

    public PublicSearch(Context context) {
        this(context, null);
    }

    public PublicSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_public_search, this, true);
        etInput = (EditText) findViewById(R.id.et_public_search);
        ivClear = (ImageView) findViewById(R.id.iv_public_search_clear);
        // The box starts empty, so the clear button starts hidden; afterwards afterTextChanged
        // keeps it in step.
        ivClear.setVisibility(View.GONE);
        ivClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" runs afterTextChanged, which hides the button and reports onClear, so
                // this click needs no callback of its own.
                etInput.setText("");
            }
        });
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For a hardware enter key only the down event counts; the up event of the same
                // press gives false here and is not a search action, so one press searches once.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    if (listener != null) {
                        // The token is trimmed and may be empty; a box of "  " searches for "".
                        listener.onSearch(etInput.getText().toString().trim());
                    }
                    // Returning true marks the action as handled; other editor actions return
                    // false and keep their usual handling.
                    return true;
                }
                return false;
            }
        });
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change that leaves no characters counts, whether the user deletes the last
                // one or the clear button is pressed; text of only spaces is not empty here.
                boolean empty = s.length() == 0;
                ivClear.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (empty && listener != null) {
                    listener.onClear();
                }
            }
        });
    }

    /** The hint shown in the empty box. */
    public void setSearchTip(String tip) {
        etInput.setHint(tip);
    }

    public void setOnPubicSearchListener(OnPubicSearchListener listener) {
        this.listener = listener;
    }
}
