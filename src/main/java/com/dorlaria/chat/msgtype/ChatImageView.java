/*
 * Renders an image message: it scales the bubble from the width and height stored in the message
 * JSON, then loads the picture from a local file or from its web path. onCreate works out the size
 * limits once from the screen width; onBindViewHolder reuses them on every bind. Tapping the image
 * opens a full viewer, and tapping the state icon queues the upload of the linked file again.
 */
package com.dorlaria.chat.msgtype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorlaria.R;
import com.dorlaria.activity.ChatMultipleImageShowActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.keyboard.util.ITBUtils;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.file.UploadQueueMgr;
import com.dorlaria.utils.DimensionUtils;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.StringUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述 图片消息
 */
public class ChatImageView extends AbstractMsgChatItem {

    /**
     * Holds the client id of the file for the row bound last; it is reset at the start of every
     * bind, and the resend listener copies it into a local first.
     */
    String clientId = null;
    /**
     * Smallest side, in pixels, a bubble may have; set in onCreate to 80 dp.
     */
    int minWidth=0;
    /**
     * Largest side of a bubble, a third of the screen width; the name aside, larger images are
     * scaled down to it.
     */
    int minPicWidth=0;

    @Override
    public void onCreate(Context context, Map<String, Object> params) {
        super.onCreate(context, params);

        // The cast needs mContext, as set by the superclass, to be an Activity, or it throws
        // ClassCastException.
        int[] t = ITBUtils.getScreenWidthAndSizeInPx((Activity) mContext);
        minWidth = DimensionUtils.dip2Pixel(mContext, 80);

        minPicWidth = t[0] / 3;
    }

    @Override
    public void onBindViewHolder(Context mContext,RecyclerView.ViewHolder holder, int position, final AbstractMsgHis bean, final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        initBaseInfo(holder,bean,position,msgTypeCallBack);
        initLayoutReadInfo(holder,bean);
        initLongClickListener(mContext, "IMAGE", VPClient.getUserId(), holder, holder.itemView.findViewById(R.id.img_chat_item_content), position, bean, msgTypeCallBack);
        int width = 0;
        int height = 0;
        ImageView imgChatItemContent = (ImageView) holder.itemView.findViewById(R.id.img_chat_item_content);
        String imgPath = "";
        String localPath = "";
        String webPath = "";
        boolean useLocal = false;
        // Per-bind sizes start as a square of the upper limit; that square is used when the JSON
        // holds no width.
        int minPicWidth = this.minPicWidth;
        int minPicHeight = this.minPicWidth;
        clientId = null;
        if (bean.messageContent != null) {
            try {
                JSONObject obj = new JSONObject(bean.messageContent);
                if (obj.has("clientId")) {
                    clientId = obj.getString("clientId");
                } else {
                    clientId = null;
                }

                // The longer side is clamped between minWidth and the upper limit, and the other
                // side is scaled to keep the ratio in integer arithmetic, but never below
                // minWidth.
                if (obj.has("width")) {
                    width = obj.getInt("width");
                    height = obj.getInt("height");

                    // Example with a limit of 360 and minWidth of 240: 1000x500 sets width to 360,
                    // height to 500*360/1000 = 180, then raised to 240, giving 360x240.
                    if (width > height) {
                        if (width > this.minPicWidth) {
                            minPicWidth = this.minPicWidth;
                        } else if (width < minWidth) {
                            minPicWidth = minWidth;
                        } else {
                            minPicWidth = width;
                        }

                        minPicHeight = height * minPicWidth / width;
                        if(minPicHeight < minWidth){
                            minPicHeight = minWidth;
                        }

                    } else if (width <= height) {
                        // Example with the same limits: 300x600 sets height to 360, width to
                        // 300*360/600 = 180, then raised to 240, giving 240x360.
                        if (height > this.minPicWidth) {
                            minPicHeight = this.minPicWidth;
                        } else if (height < minWidth) {
                            minPicHeight = minWidth;
                        } else {
                            minPicHeight = height;
                        }

                        minPicWidth = width * minPicHeight / height;
                        if(minPicWidth < minWidth){
                            minPicWidth = minWidth;
                        }
                    }
                }

                // The computed size is written into the view's layout params, and the loading code
                // below reads it back from there.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgChatItemContent.getLayoutParams();
                params.width = minPicWidth;
                params.height = minPicHeight;
                imgChatItemContent.setLayoutParams(params);

                MpPhysicalFiles mpPhysicalFilesByClientId = null;
                // The stored file record is queried only when the message carries a non-empty
                // client id.
                if(!TextUtils.isEmpty(clientId)) {
                    mpPhysicalFilesByClientId = DbOperationUtils.getMpPhysicalFilesByClientId(clientId);
                }
                // A local file is used only for the signed-in user's own messages that have a file
                // record whose local path exists; every other case reads "webPath", which throws
                // when absent.
                if(mpPhysicalFilesByClientId != null
                        && bean.fromType != null
                        && bean.fromType.equalsIgnoreCase("USER")
                        && bean.fromId == VPClient.getUserId()){

                    if(!TextUtils.isEmpty(mpPhysicalFilesByClientId.localPath) && new File(mpPhysicalFilesByClientId.localPath).exists()){
                        imgPath = mpPhysicalFilesByClientId.localPath;
                        localPath = imgPath;
                        useLocal = true;
                    }
                    else{
                        webPath = obj.getString("webPath");
                        imgPath = webPath;
                    }
                }
                else{
                    webPath = obj.getString("webPath");
                    imgPath = webPath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String picPath = imgPath;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgChatItemContent.getLayoutParams();
        // Wider or square bubbles get the horizontal placeholder and taller ones the vertical one.
        if (params.width >= params.height) {

            if(useLocal){
                ImageLoaderUtils.loadChatLocalImage(this.mContext, imgChatItemContent, localPath, R.drawable.public_no_pic_horizontal, params.width, params.height);
            }
            else {
                // GROUP and SINGLE messages pass the bubble size to the loader, while other module
                // types pass 0, 0 instead.
                if(bean.moduleType.equals("GROUP") || bean.moduleType.equals("SINGLE")){
                    ImageLoaderUtils.loadChatImageWithThumbnail(this.mContext, imgChatItemContent, imgPath, R.drawable.public_no_pic_horizontal, params.width, params.height);
                }
                else{
                    ImageLoaderUtils.loadChatImageWithThumbnail(this.mContext, imgChatItemContent, imgPath, R.drawable.public_no_pic_horizontal, 0, 0);
                }
            }

        } else {

            if(useLocal){
                ImageLoaderUtils.loadChatLocalImage(this.mContext, imgChatItemContent, localPath, R.drawable.public_no_pic_vertical, params.width, params.height);
            }
            else {
                if(bean.moduleType.equals("GROUP") || bean.moduleType.equals("SINGLE")){
                    ImageLoaderUtils.loadChatImageWithThumbnail(this.mContext, imgChatItemContent, imgPath, R.drawable.public_no_pic_vertical, params.width, params.height);
                }
                else {
                    ImageLoaderUtils.loadChatImageWithThumbnail(this.mContext, imgChatItemContent, imgPath, R.drawable.public_no_pic_vertical, 0, 0);
                }
            }
        }
        final RelativeLayout.LayoutParams lp = params;
        // The viewer receives the whole message, the chosen path and the bubble size; the extra
        // key "picHeigh" is spelled as the receiver expects it.
        imgChatItemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatImageView.this.mContext, ChatMultipleImageShowActivity.class);
                intent.putExtra("his", bean);
                intent.putExtra("picPath", picPath);
                intent.putExtra("picWidth", lp.width);
                intent.putExtra("picHeigh", lp.height);
                ChatImageView.this.mContext.startActivity(intent);
            }
        });

        final String fileClientId = clientId;
        // Resending needs a non-empty file client id, a file record in the database and a non-null
        // callback; if any is missing the tap does nothing.
        holder.itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(fileClientId)) {
                    MpPhysicalFiles mpPhysicalFilesByClientId = DbOperationUtils.getMpPhysicalFilesByClientId(fileClientId);
                    if(mpPhysicalFilesByClientId != null) {
                        // The callback is told first, then the file is linked to the message, the
                        // message is marked pending and the file record is queued for upload.
                        if (msgTypeCallBack != null) {
                            msgTypeCallBack.onReSendClickListener(bean);
                            VPClient.getInstance().getUploadFileReceiveManager().addFileMsgInfo(fileClientId, bean, bean.moduleType);
                            VPIMClient.getInstance().addPendingMsg(bean.clientId);
                            UploadQueueMgr.getIntance().addPendingFile(mpPhysicalFilesByClientId);
                        }
                    }
                }
            }
        });
    }


    @Override
    public boolean isSupport(AbstractMsgHis his) {
        if (his != null && !StringUtils.isNullOrEmpty(his.msgType)) {
            return his.msgType.equals("IMAGE");
        }
        return false;
    }

    @Override
    public boolean isSupport(int viewType) {
        return viewType == R.layout.item_chat_pic_left || viewType == R.layout.item_chat_pic_right;
    }

    @Override
    public int getViewType(AbstractMsgHis his) {
        if (his.fromType != null && his.fromType.equalsIgnoreCase("USER") && his.fromId == VPClient.getUserId()) {
            return R.layout.item_chat_pic_right;
        }
        return R.layout.item_chat_pic_left;
    }
}
