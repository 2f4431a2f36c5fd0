/*
 * Fills a grid from the gifts stored locally, then fills it again when request 521 is answered,
 * through queryGiftListSuccess. selected is an index into gifts, the list the adapter reads.
 * showGifts keeps the user's choice across a reload by matching the gift's id, and send() reads
 * selected to build the result. The target's name is looked up twice: once for the header and
 * again for the result.
 */
package com.dorlaria.lmgift.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpGifts;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.manager.GiftCacheManager;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.lmgift.utils.DataUtils;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.VAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chooses a gift of the catalogue (GiftCacheManager's, request 521) for the conversation of the extras
 * "module_type" (SINGLE / GROUP) and "id" (the peer or the group), with a greeting. The result (RESULT_OK) carries
 * what the gift message is made of: {@link #EXTRA_GIFT_ID}, {@link #EXTRA_GREETING}, {@link #EXTRA_TARGET_ID} and
 * {@link #EXTRA_TARGET_NAME} (the conversation: the peer, or the group); the chat sends it
 * (ITBGiftAppType.sendGift).
 */
public class GiftChooseActivity extends BaseActivity {
    public static final String EXTRA_GIFT_ID = "giftId";
    public static final String EXTRA_GREETING = "greeting";
    public static final String EXTRA_TARGET_ID = "targetId";
    public static final String EXTRA_TARGET_NAME = "targetName";

    private final List<MpGifts> gifts = new ArrayList<>();
    private GiftAdapter adapter;
    private GridView gvGifts;
    private EditText etGreeting;
    private TextView txtEmpty;
    /**
     * -1 means no gift is chosen, and send() then refuses with a toast.
     */
    private int selected = -1;
    private String moduleType;
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_choose);
        createCenterTitle(getString(R.string.gift_choose_title));
        moduleType = getIntent().getStringExtra("module_type");
        // 0 when the extra is missing.
        id = getIntent().getLongExtra("id", 0);
        gvGifts = (GridView) findViewById(R.id.gv_gift);
        etGreeting = (EditText) findViewById(R.id.et_gift_greeting);
        txtEmpty = (TextView) findViewById(R.id.txt_gift_empty);
        ((TextView) findViewById(R.id.txt_gift_target)).setText(getString(R.string.gift_to, getTargetName()));
        adapter = new GiftAdapter();
        gvGifts.setAdapter(adapter);
        gvGifts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // A tap only marks the choice; the adapter redraws every cell, so the previously
                // chosen cell loses its selected background.
                selected = position;
                adapter.notifyDataSetChanged();
            }
        });
        ((Button) findViewById(R.id.btn_gift_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // The stored catalogue shows at once, before request 521 is answered.
        showGifts(DAOUtils.queryForAll(MpGifts.class));
        // the catalogue is asked for again: a gift added since the login shows too
        GiftCacheManager giftCacheManager = VAppManager.getInstance().getGiftCacheManager();
        // With no GiftCacheManager, only the stored gifts are shown.
        if (giftCacheManager != null) {
            giftCacheManager.queryGiftList();
        }
    }

    @Override
    protected void registerRequestHandler() {
        // Request 521's answer is routed to the method of this name.
        requestCompleteListener.put(521, "queryGiftListSuccess");
    }

    /** Request 521 answered: its gifts are shown (GiftCacheManager stores them). */
    public void queryGiftListSuccess(HashMap<String, Object> response) {
        // An answer whose "gifts" is not a List changes nothing, and items that are not MpGifts
        // are dropped.
        Object list = response.get("gifts");
        if (list instanceof List) {
            List<MpGifts> answered = new ArrayList<>();
            for (Object item : (List<?>) list) {
                if (item instanceof MpGifts) {
                    answered.add((MpGifts) item);
                }
            }
            showGifts(answered);
        }
    }

    private void showGifts(List<MpGifts> list) {
        // The chosen gift's id is read before the list is replaced, or -1 when nothing is chosen.
        // If giftId 17 was at index 2 and the new list has it at index 0, selected becomes 0; if
        // 17 is gone, selected stays -1.
        long selectedId = selected >= 0 && selected < gifts.size() ? gifts.get(selected).giftId : -1;
        gifts.clear();
        if (list != null) {
            gifts.addAll(list);
        }
        selected = -1;
        // The loop doesn't stop at a match, so a giftId listed twice ends on its last index.
        for (int i = 0; i < gifts.size(); i++) {
            if (gifts.get(i).giftId == selectedId) {
                selected = i;
            }
        }
        // The empty text shows when neither the store nor the answer gave any gift.
        txtEmpty.setVisibility(gifts.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** The peer's name in a single chat, the group's in a group chat. */
    private String getTargetName() {
        // Any module type but "GROUP", a missing one included, is looked up as a peer.
        if ("GROUP".equals(moduleType)) {
            MpGroups group = DbOperationUtils.getGroupsByGroupId(id);
            // "" when the group isn't stored or has no name.
            return group == null || group.groupName == null ? "" : group.groupName;
        }
        return DataUtils.getNameById(id);
    }

    private void send() {
        // Also guards against a stale index, though showGifts resets selected whenever the list
        // changes.
        if (selected < 0 || selected >= gifts.size()) {
            toast(getString(R.string.gift_choose_none));
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_GIFT_ID, gifts.get(selected).giftId);
        // The greeting is trimmed and may be empty; no default is put in here.
        data.putExtra(EXTRA_GREETING, etGreeting.getText().toString().trim());
        data.putExtra(EXTRA_TARGET_ID, id);
        // The name is looked up again rather than kept from onCreate.
        data.putExtra(EXTRA_TARGET_NAME, getTargetName());
        setResult(RESULT_OK, data);
        finish();
    }

    private class GiftAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return gifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the gift's id, not its position.
            return gifts.get(position).giftId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused, so every property it shows must be set again below.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_gift_choose, parent, false);
            ImageView img = (ImageView) view.findViewById(R.id.img_gift_item);
            ImageLoaderUtils.loadImageWithThumbnail(GiftChooseActivity.this, img, gifts.get(position).giftThumbnail,
                    R.drawable.icon_gift_default, 0, 0);
            // The background is set on every bind, in both cases, so a recycled cell never keeps
            // another position's selected look.
            view.setBackgroundResource(position == selected ? R.drawable.gift_item_selected : R.drawable.gift_item_normal);
            return view;
        }
    }
}
