/*
 * Renders an activity sign-in message as a card, with the title, address and sign-in time window
 * taken from the JSON in the message content. onCreate may take a numeric appId from the params
 * map; onBindViewHolder fills the card through setContent and installs the long-click handler.
 * Tapping the detail view opens a CheckInDialog built from the parsed arguments and title.
 */
package com.dorlaria.chat.msgtype;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.CheckInArguments;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.CheckInDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述  签到消息
 */
public class ChatCheckInView extends AbstractMsgChatItem {

    /**
     * Set from the "appId" entry in onCreate and left at 0 when the params are null, empty or lack
     * that key.
     */
    public long contactId = 0L;
    /**
     * Date pattern Gson uses when it turns the "arguments" JSON into CheckInArguments.
     */
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void onCreate(Context context, Map<String, Object> params) {
        super.onCreate(context, params);

        if (params != null && !params.isEmpty()) {
            if (params.containsKey("appId")) {
                // The entry is turned into text and parsed as a long; a non-numeric value throws
                // NumberFormatException here, and nothing in this method catches it.
                contactId = Long.valueOf(params.get("appId").toString());
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isSupport(AbstractMsgHis his) {
        if (his != null && !StringUtils.isNullOrEmpty(his.msgType)) {
            // Matching is exact and case-sensitive, so only "ACTIVITYSIGN" selects this item.
            return his.msgType.equals("ACTIVITYSIGN");
        }
        return false;
    }


    @Override
    public int getViewType(AbstractMsgHis his) {
        // Every sign-in message uses one layout, whoever sent it, so no left/right choice is made.
        return R.layout.check_in_layout;
    }

    @Override
    public boolean isSupport(int viewType) {
        return viewType == R.layout.check_in_layout;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position,
                                 final AbstractMsgHis his, IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        setContent(holder, his, position, msgTypeCallBack);
        initLongClickListener(this.mContext, "MEETINGCALL", VPClient.getUserId(), holder, holder.itemView, position, his, msgTypeCallBack);
    }

    /**
     * Reads messageContent as an object holding a "responseContent" array and writes every entry
     * into the same views, so with several entries the last one's title and arguments are what is
     * shown and what the dialog gets.
     */
    protected void setContent(final RecyclerView.ViewHolder holder, final AbstractMsgHis his, int position, IMsgTypeCallBack msgTypeCallBack) {
        TextView check_time_tv = (TextView) holder.itemView.findViewById(R.id.check_time_tv);
        TextView check_address_tv = (TextView) holder.itemView.findViewById(R.id.check_address_tv);
        TextView check_in_title_tv = (TextView) holder.itemView.findViewById(R.id.meeting_detail_title_first);
        TextView check_in_detail = (TextView) holder.itemView.findViewById(R.id.check_in_detail);
        String title = "";
        CheckInArguments checkInArguments = null;
        try {
            // Any parse error jumps to the catch, which leaves title and checkInArguments holding
            // whatever was set before the error.
            JSONArray responseContentJson = new JSONObject(his.messageContent).getJSONArray("responseContent");
            for (int i = 0; i < responseContentJson.length(); i++) {
                JSONObject obj2 = responseContentJson.getJSONObject(i);
                if (obj2.has("distributeDate") && !obj2.isNull("distributeDate")) {
                    String distributeDate = obj2.getString("distributeDate");
                }
                // A missing or JSON-null title clears the field, so a reused row never keeps an
                // older title.
                if (obj2.has("title") && !obj2.isNull("title")) {
                    title = obj2.getString("title");
                } else {
                    title = "";
                }
                check_in_title_tv.setText(title);

                Gson gson = new GsonBuilder().setDateFormat(dateFormat).create();
                if (obj2.has("arguments") && obj2.get("arguments") != null) {
                    // A JSON-null "arguments" reaches Gson as the text "null", which gives null,
                    // and that is why the result is checked below.
                    CheckInArguments checkinItem = gson.fromJson(obj2.get("arguments").toString(), CheckInArguments.class);
                    checkInArguments = checkinItem;
                    if (checkinItem != null) {
                        check_address_tv.setText(checkinItem.addressName);
                        // signStart and signEnd are each turned into a long by TimeUtil, then
                        // formatted for display and joined into one range.
                        String startTime = TimeUtil.parseTimeNormal(TimeUtil.dateStringToLong(checkinItem.signStart));
                        String endTime = TimeUtil.parseTimeNormal(TimeUtil.dateStringToLong(checkinItem.signEnd));
                        check_time_tv.setText(startTime + " 至 " + endTime);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final copies let the click listener below capture the last parsed values; argc is null
        // if nothing could be parsed.
        final CheckInArguments argc = checkInArguments;
        final String tit = title;
        check_in_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckInDialog dialog = new CheckInDialog(mContext, argc, tit);
                // The title feature has to be requested before show(), because show() is when the
                // dialog's content is installed.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                // Runs after show() and only makes the dialog window's background transparent.
                setDialogWindowAttr(dialog);
            }
        });
    }

    public void setDialogWindowAttr(Dialog dlg) {
        Window window = dlg.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

}
