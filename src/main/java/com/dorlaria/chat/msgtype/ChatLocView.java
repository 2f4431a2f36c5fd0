/*
 * Shows a shared location in a chat row, as a map screenshot with a place label, and lets the user
 * open or resend it. getViewType puts the current user's own messages on the right-hand layout,
 * and the two isSupport overloads match this item to "LOCATION" messages and to both layouts.
 * onBindViewHolder reads coordinates, names and image paths from the message's JSON content. It
 * looks up the screenshot's file record in the database, loads the image from a local file or a
 * URL, and wires the click and resend listeners.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.activity.LocationInfoActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.file.UploadQueueMgr;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.StringUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * <ul>
 * <li>描述：地理位置</li>
 * 
 */
public class ChatLocView extends AbstractMsgChatItem
{

    /**
     * Only a sender type of "USER" (any case) whose fromId equals the current user id gets the
     * right-hand layout; a null fromType or any other sender falls through to the left one.
     */
    @Override
    public int getViewType(AbstractMsgHis bean)
    {
        if (bean.fromType != null && bean.fromType.equalsIgnoreCase("USER") && bean.fromId == VPClient.getUserId())
        {
            return R.layout.item_chat_location_right;
        }
        return R.layout.item_chat_location_left;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, final int position,
                                 final AbstractMsgHis bean, final IMsgTypeCallBack msgTypeCallBack)
    {
        this.mContext = mContext;
        initBaseInfo(holder, bean, position, msgTypeCallBack);
        initLayoutReadInfo(holder, bean);
        // The long-click menu is attached to the map image, not the whole row.
        initLongClickListener(mContext, "LOCATION", VPClient.getUserId(), holder, holder.itemView.findViewById(R.id.img_msg_item_chat_location), position, bean, msgTypeCallBack);

        // These defaults survive when a key is absent or parsing fails, and they are what the
        // click listeners pass on; for example, a message with no "latitude" opens the map at
        // latitude 0.
        String imageUrl = "", address = "", name = "";
        double longitude = 0, latitude = 0;
        // fileClientId is final so the resend listener can capture it; it is assigned after the
        // try block because locImgClientId may still be null when parsing fails.
        final String fileClientId;
        String locImgClientId = null;
        MpPhysicalFiles fileBean = null;
        ImageView img_msg_item_chat_location = (ImageView) holder.itemView.findViewById(R.id.img_msg_item_chat_location);
        boolean isLocImg = false;
        try
        {
            // The four display keys are optional, but "imgClientId" and the chosen path key are
            // read with getString, so a missing one throws into the catch below, leaving imageUrl
            // empty and the label unset.
            JSONObject obj = new JSONObject(bean.messageContent);
            if (obj.has("longitude"))
            {
                longitude = obj.getDouble("longitude");
            }
            if (obj.has("latitude"))
            {
                latitude = obj.getDouble("latitude");
            }
            if (obj.has("locAddress"))
            {
                address = obj.getString("locAddress");
            }
            if (obj.has("locName"))
            {
                name = obj.getString("locName");
            }

            //从本地查找，如果本地存在，则从本地加载地图截图，如果不存在，则从网络加载
            locImgClientId = obj.getString("imgClientId");
            if (!TextUtils.isEmpty(locImgClientId))
            {
                fileBean = DbOperationUtils.getMpPhysicalFilesByClientId(locImgClientId);
            }

            // Only the sender's own copy with a file record can use the local screenshot, and only
            // if that path still exists on disk; otherwise it uses "webPath". Every other message
            // uses "imagePath".
            if (fileBean != null && bean.fromType != null && bean.fromType.equalsIgnoreCase("USER") && bean.fromId == VPClient.getUserId())
            {
                if (!TextUtils.isEmpty(fileBean.localPath) && new File(fileBean.localPath).exists())
                {
                    imageUrl = fileBean.localPath;
                    isLocImg = true;
                }
                else
                {
                    imageUrl = obj.getString("webPath");
                }
            }
            else
            {
                imageUrl = obj.getString("imagePath");
            }
            // The label prefers locName and falls back to locAddress; when both are empty, the
            // text is left as it is.
            TextView tv_msg_item_chat_location = (TextView) holder.itemView.findViewById(R.id.tv_msg_item_chat_location);
            if (!StringUtils.isNullOrEmpty(name))
            {
                tv_msg_item_chat_location.setText(name);
            }
            else
            {
                if (!StringUtils.isNullOrEmpty(address))
                {
                    tv_msg_item_chat_location.setText(address);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        fileClientId = locImgClientId;

        // With no layout params the loaders get no target size; otherwise the view's width and
        // height are passed, and remote images go through the thumbnail variant.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img_msg_item_chat_location.getLayoutParams();
        if (params == null)
        {
            if (isLocImg)
            {
                ImageLoaderUtils.loadLocalImage(mContext, img_msg_item_chat_location, imageUrl, R.drawable.public_no_pic_horizontal);
            }
            else
            {
                ImageLoaderUtils.loadImage(mContext, img_msg_item_chat_location, imageUrl, R.drawable.public_no_pic_horizontal);
            }

        }
        else
        {
            if (isLocImg)
            {
                ImageLoaderUtils.loadLocalImage(mContext, img_msg_item_chat_location, imageUrl, R.drawable.public_no_pic_horizontal, params.width, params.height);
            }
            else
            {
                ImageLoaderUtils.loadImageWithThumbnail(mContext, img_msg_item_chat_location, imageUrl, R.drawable.public_no_pic_horizontal, params.width, params.height);
            }

        }

        // Final copies let the anonymous listeners below capture the parsed values.
        final String finalAddress = address;
        final double finalLongitude = longitude;
        final double finalLatitude = latitude;

        // The text and the image open the same location screen with request code 0; the cast
        // requires the bound context to be a BaseActivity.
        holder.itemView.findViewById(R.id.tv_msg_item_chat_location).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((BaseActivity) ChatLocView.this.mContext).toActivity(LocationInfoActivity.class, 0, "longitude", finalLongitude, "latitude", finalLatitude, "address", finalAddress);
            }
        });
        holder.itemView.findViewById(R.id.img_msg_item_chat_location).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((BaseActivity) ChatLocView.this.mContext).toActivity(LocationInfoActivity.class, 0, "longitude", finalLongitude, "latitude", finalLatitude, "address", finalAddress);
            }
        });

        // The file record is fetched again at click time rather than reusing the one from binding.
        // The steps then run in order: notify the callback, register the message for upload
        // results, mark it pending, and queue the file. With no client id or no record, nothing
        // happens.
        holder.itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (TextUtils.isEmpty(fileClientId))
                {
                    return;
                }
                MpPhysicalFiles fileBean = DbOperationUtils.getMpPhysicalFilesByClientId(fileClientId);

                if (fileBean != null)
                {
                    if (msgTypeCallBack != null)
                    {
                        msgTypeCallBack.onReSendClickListener(bean);
                    }
                    VPClient.getInstance().getUploadFileReceiveManager().addFileMsgInfo(fileClientId, bean, bean.moduleType);
                    VPIMClient.getInstance().addPendingMsg(bean.clientId);
                    UploadQueueMgr.getIntance().addPendingFile(fileBean);
                }
            }
        });

    }

    @Override
    public boolean isSupport(int itemViewType)
    {
        return itemViewType == R.layout.item_chat_location_left || itemViewType == R.layout.item_chat_location_right;
    }

    /**
     * Matching is case-sensitive, so "location" is not supported.
     */
    @Override
    public boolean isSupport(AbstractMsgHis bean)
    {
        if (bean == null || StringUtils.isNullOrEmpty(bean.msgType))
        {
            return false;
        }
        else
        {
            return bean.msgType.equals("LOCATION");
        }
    }
}
