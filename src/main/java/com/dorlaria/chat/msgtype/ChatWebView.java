/*
 * Renders chat messages of type WEB as one card in the chat list. The message content is a JSON
 * object with a responseContent array of article entries. onCreate reads the contact id once, and
 * onBindViewHolder stores the context, shows the date and calls setContent. In setContent the
 * first entry fills the large cover and title, and every later entry becomes an inflated row in
 * the secondary list, with thin lines between rows. Each entry picks one click action: launch a
 * locally known app with its arguments, open its link in the H5 page, or open H5NewsActivity by
 * item and material id, while long presses on the card and its parts all go to
 * initLongClickListener.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.appshop.AppLauncher;
import com.dorlaria.appshop.H5NewsActivity;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.mail.widget.PxConvertUtil;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWebView extends AbstractMsgChatItem {
    /**
     * Passed along when a link opens in the H5 page; stays 0 when onCreate gets no appId
     * parameter.
     */
    public long contactId = 0;//公共号的ID或者联系人的ID

	@Override
	public void onCreate(Context context, Map<String, Object> params) {
		super.onCreate(context, params);
		// The appId value may be any object; its toString form is parsed by Long.valueOf, so a
		// non-numeric value throws NumberFormatException here.
		if (params != null && !params.isEmpty() && params.containsKey("appId")) {
			contactId = Long.valueOf(params.get("appId").toString());
		}
	}

	@Override
	public boolean isSupport(AbstractMsgHis bean) {
        // Matches only a msgType of exactly WEB, case-sensitive; a null bean or an empty type is
        // rejected.
        if (bean != null && !StringUtils.isNullOrEmpty(bean.msgType)) {
            return bean.msgType.equals("WEB");
        }
        return false;
	}
	
    @Override
    public int getViewType(AbstractMsgHis bean) {
        // The layout resource id doubles as the view type, so isSupport(int) below must compare
        // against the same id.
        return R.layout.item_chat_web;
    }

	@Override
	public boolean isSupport(int viewType) {
		return viewType == R.layout.item_chat_web;
	}

	@Override
	public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis item,
			IMsgTypeCallBack listener) {
        // Kept in the field because setContent, ClickListener and the anonymous listeners created
        // there read mContext instead of a parameter.
        this.mContext = context;
        showDate(item, (TextView) holder.itemView.findViewById(R.id.text_chat_item_time));
        setContent(holder, item, position, listener);

        // Long press on the whole row; setContent registers the same handler on the title, digest,
        // cover and each secondary row as well.
        initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder,
                holder.itemView, position, item, listener);
	}

    /**
     * 加载图文信息内容
     */
    protected void setContent(final RecyclerView.ViewHolder holder, final AbstractMsgHis item, int position, final IMsgTypeCallBack listener) {
        TextView tvTitle = (TextView) holder.itemView.findViewById(R.id.text_msg_item_chat_web_title);
        TextView tvDigest = (TextView) holder.itemView.findViewById(R.id.text_msg_item_chat_web_summary);
        TextView tvDescTime = (TextView) holder.itemView.findViewById(R.id.text_msg_item_chat_web_time);
        ImageView ivPhoto = (ImageView) holder.itemView.findViewById(R.id.img_msg_item_chat_web);
        LinearLayout linAppWebSecond = (LinearLayout) holder.itemView.findViewById(R.id.linlayout_chat_item_web_second);
        RelativeLayout realayoutWebFirst = (RelativeLayout) holder.itemView.findViewById(R.id.realayout_chat_item_web_first);

        // With no item or no content, nothing below runs and no view on the row is changed.
        if (item == null || StringUtils.isNullOrEmpty(item.messageContent)) {
            return;
        }

        int screnWidth = getSceenWidth(mContext);
        int realPicWidth = screnWidth - PxConvertUtil.dp2px(mContext,60);//图片的宽度，根据屏幕宽度dp相减
        // The cover keeps a 16:9 ratio of the screen width minus 60dp; for example a 1080px screen
        // at density 3 gives 1080 - 180 = 900px wide and 900 * 9 / 16 = 506px high after integer
        // division. Only the height is written into the layout params.
        int realPicHeight = realPicWidth * 9 / 16;

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)ivPhoto.getLayoutParams();
        rlp.height = realPicHeight;

        JSONObject jsItem = null;
        try {
            jsItem = new JSONObject(item.messageContent);
            // If responseContent is missing or not an array, getJSONArray throws and the catch at
            // the end ends the method.
            JSONArray msgarray = jsItem.getJSONArray("responseContent");
            // Clears rows added by an earlier bind of this recycled holder; without it, secondary
            // rows from previous messages would pile up under this one.
            linAppWebSecond.removeAllViews();
            for (int i = 0; i < msgarray.length(); i++) {
                JSONObject object = msgarray.getJSONObject(i);
                // Each field falls back to an empty string, or 0 for materialId, when the key is
                // absent or holds JSON null, so later checks only need to test for empty.
                String title = object.has("title") && !object.isNull("title") ? object.getString("title") : "";
                String summary = object.has("summary") && !object.isNull("summary") ? object.getString("summary") : "";
                String link = object.has("link") && !object.isNull("link") ? object.getString("link") : "";
                String cover = object.has("cover") && !object.isNull("cover") ? object.getString("cover") : "";
                long materialId = object.has("materialId") && !object.isNull("materialId") ? object.getLong("materialId") : 0L;
                String itemId = object.has("itemId") && !object.isNull("itemId") ? object.getString("itemId") : "";

                // Index 0 fills the card's header views; every other index becomes its own row in
                // linAppWebSecond.
                if (i == 0) {
                    // Long press on the header title, digest and cover reaches the same handler as
                    // the whole row.
                    initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder, tvTitle, position, item, listener);
                    initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder, tvDigest, position, item, listener);
                    initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder, ivPhoto, position, item, listener);

                    // 第一条数据
                    if (!StringUtils.isNullOrEmpty(title)) {
                        tvTitle.setText(title);
                    } else {
                        tvTitle.setText("");
                    }

                    // The arguments value is turned back into JSON text and mapped by Gson onto
                    // ChatAppForwardView.ResponseArguments; the date format only affects date
                    // fields of that type.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    final HashMap<String, String> params = new HashMap<>();
                    ChatAppForwardView.ResponseArguments arguments = null;
                    // has() guards get(), which throws JSONException for a missing key.
                    if (object.has("arguments") && object.get("arguments") != null) {
                        arguments = gson.fromJson(object.get("arguments").toString(), ChatAppForwardView.ResponseArguments.class);
                    }

                    // Click action priority is app arguments first, then link, then the news page
                    // by itemId and materialId; exactly one branch sets the listeners on the row,
                    // cover and title.
                    if (arguments != null) {
                        final String packageName = arguments.packageName;
                        // Every key is put even when its value is null; the map is captured by the
                        // listeners and handed to launcherApp on click.
                        params.put("appUrl", arguments.appUrl);
                        params.put("attribute1", arguments.attribute1);
                        params.put("attribute2", arguments.attribute2);
                        params.put("attribute3", arguments.attribute3);
                        params.put("attribute4", arguments.attribute4);
                        params.put("attribute5", arguments.attribute5);
                        params.put("attribute6", arguments.attribute6);
                        params.put("attribute7", arguments.attribute7);
                        params.put("attribute8", arguments.attribute8);
                        params.put("attribute9", arguments.attribute9);
                        params.put("attribute10", arguments.attribute10);
                        // Setting listeners on each bind replaces those left by the previous
                        // message shown in this holder.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launcherApp(mContext, packageName, params);
                            }
                        });
                        ivPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launcherApp(mContext, packageName, params);
                            }
                        });
                        tvTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launcherApp(mContext, packageName, params);
                            }
                        });

                    } else if (!StringUtils.isNullOrEmpty(link)) {
                        // The link is copied into a final local so the anonymous listeners can
                        // capture it; it opens together with contactId from onCreate.
                        final String url = link;
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLauncher.getInstance().openUrlWithH5Activity(mContext, url, contactId);
                            }
                        });
                        ivPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLauncher.getInstance().openUrlWithH5Activity(mContext, url, contactId);
                            }
                        });
                        tvTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLauncher.getInstance().openUrlWithH5Activity(mContext, url, contactId);
                            }
                        });

                    } else {
                        // Neither arguments nor link: each view gets its own listener that opens
                        // H5NewsActivity with the sender id, itemId and materialId.
                        holder.itemView.setOnClickListener(new ClickListener(item.fromId, itemId, materialId));
                        ivPhoto.setOnClickListener(new ClickListener(item.fromId, itemId, materialId));
                        tvTitle.setOnClickListener(new ClickListener(item.fromId, itemId, materialId));
                    }

                    // A cover equal to the text null, in any letter case, is treated like an empty
                    // one and hides the image.
                    if (!StringUtils.isNullOrEmpty(cover) && !"null".equalsIgnoreCase(cover)) {
                        ivPhoto.setVisibility(View.VISIBLE);
                        ImageLoaderUtils.loadImage(mContext, ivPhoto, cover, R.drawable.public_no_pic_horizontal);
                    } else {
                        ivPhoto.setVisibility(View.GONE);
                    }

                }else {
                    //更多信息
                    View viewMore = LayoutInflater.from(mContext).inflate(R.layout.item_chat_web_secondary, null);
                    // Each later entry gets a freshly inflated row, so unlike the header its title
                    // only needs setting when present.
                    final TextView tvSecondTitle = (TextView) viewMore.findViewById(R.id.text_chat_web_secondary_title);
                    final ImageView ivSecondPhoto = (ImageView) viewMore.findViewById(R.id.img_chat_web_secondary_cover);
                    final String url = link;
                    // The row, its title and its cover all get the same long-press handler as the
                    // card.
                    initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder, viewMore, position, item, listener);
                    initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder, tvSecondTitle, position, item, listener);
                    initLongClickListener(mContext, "WEB", VPClient.getUserId(), holder, ivSecondPhoto, position, item, listener);

                    if (!StringUtils.isNullOrEmpty(title)) {
                        tvSecondTitle.setText(title);
                    }

                    if (!StringUtils.isNullOrEmpty(cover) && !"null".equalsIgnoreCase(cover)) {
                        ivSecondPhoto.setVisibility(View.VISIBLE);
                        // Secondary rows use a different placeholder drawable from the header
                        // cover.
                        ImageLoaderUtils.loadImage(mContext, ivSecondPhoto, cover, R.drawable.pictures_no);
                    } else {
                        ivSecondPhoto.setVisibility(View.GONE);
                    }

                    // Same decoding and click priority as the first entry, attached to the
                    // inflated row, its cover and its title instead of the card's header.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    final HashMap<String, String> params = new HashMap<>();
                    ChatAppForwardView.ResponseArguments arguments = null;
                    if (object.has("arguments") && object.get("arguments") != null) {
                        arguments = gson.fromJson(object.get("arguments").toString(), ChatAppForwardView.ResponseArguments.class);
                    }

                    if (arguments != null) {
                        final String packageName = arguments.packageName;
                        params.put("appUrl", arguments.appUrl);
                        params.put("attribute1", arguments.attribute1);
                        params.put("attribute2", arguments.attribute2);
                        params.put("attribute3", arguments.attribute3);
                        params.put("attribute4", arguments.attribute4);
                        params.put("attribute5", arguments.attribute5);
                        params.put("attribute6", arguments.attribute6);
                        params.put("attribute7", arguments.attribute7);
                        params.put("attribute8", arguments.attribute8);
                        params.put("attribute9", arguments.attribute9);
                        params.put("attribute10", arguments.attribute10);
                        viewMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launcherApp(mContext, packageName, params);
                            }
                        });
                        ivSecondPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launcherApp(mContext, packageName, params);
                            }
                        });
                        tvSecondTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launcherApp(mContext, packageName, params);
                            }
                        });

                    } else if (!StringUtils.isNullOrEmpty(url)) {
                        viewMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLauncher.getInstance().openUrlWithH5Activity(mContext, url, contactId);
                            }
                        });
                        ivSecondPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLauncher.getInstance().openUrlWithH5Activity(mContext, url, contactId);
                            }
                        });
                        tvSecondTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLauncher.getInstance().openUrlWithH5Activity(mContext, url, contactId);
                            }
                        });

                    } else {
                        // URL为空
                        viewMore.setOnClickListener(new ClickListener(item.fromId, itemId, materialId, title));
                        ivSecondPhoto.setOnClickListener(new ClickListener(item.fromId, itemId, materialId, title));
                        tvSecondTitle.setOnClickListener(new ClickListener(item.fromId, itemId, materialId, title));
                    }

                    // Rows are appended in array order, so the list follows the order of
                    // responseContent.
                    linAppWebSecond.addView(viewMore);

                    // 添加线
                    if (i != (msgarray.length() - 1)) {
                        // A 1px grey divider follows every row except the last; with three entries
                        // the list reads row 1, line, row 2, and no line after it.
                        View line = new View(mContext);
                        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        line.setBackgroundColor(Color.parseColor("#c9c9c9"));
                        linAppWebSecond.addView(line);
                    }
                }
            }

        } catch (JSONException e) {
            // A JSON error is only logged; views filled before it keep their content and the
            // remaining entries are skipped.
            e.printStackTrace();
        }
    }

    /**
     * An inner, non-static class, so onClick uses the outer mContext from the latest bind. It
     * opens H5NewsActivity with the sender id as publicNoId, the entry's itemId and materialId,
     * and a fixed black title colour.
     */
    public class ClickListener implements View.OnClickListener {

        /**
         * Receives item.fromId from setContent.
         */
        long publicNoId;
        String itemId;
        long materialId;
        String title;

        public ClickListener(long publicNoId, String itemId, long materialId) {
            this.publicNoId = publicNoId;
            this.itemId = itemId;
            this.materialId = materialId;
        }

        public ClickListener(long publicNoId, String itemId, long materialId, String title) {
            this.publicNoId = publicNoId;
            this.itemId = itemId;
            this.materialId = materialId;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, H5NewsActivity.class);
            intent.putExtra("publicNoId", publicNoId);
            intent.putExtra("itemId", itemId);
            intent.putExtra("materialId", materialId);
            intent.putExtra("titleColor", "#000000");
            mContext.startActivity(intent);
        }

    }

    /**
     * Returns the full width of the default display in pixels, or 0 when no context is given;
     * setContent sizes the cover from it.
     */
    public int getSceenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * 根据包名打开应用
     *
     * @param appId 应用包名
     */
    protected void launcherApp(final Context mContext, String appId, HashMap<String, String> params) {

        // Two checks run before launching: the package name must be present, and a MpAppHisV
        // record with that PACKAGE_NAME must exist in the local database. Each failure shows its
        // own toast and returns.
        if (StringUtils.isNullOrEmpty(appId)) {
            Toast.makeText(mContext, mContext.getString(R.string.app_launch_error_packagename), Toast.LENGTH_SHORT).show();
            return;
        }
        MpAppHisV mv = DAOUtils.queryDataSimple4First(MpAppHisV.class, "PACKAGE_NAME", appId);
        if (mv == null) {
            Toast.makeText(mContext, mContext.getString(R.string.app_launch_error_app), Toast.LENGTH_SHORT).show();
            return;
        }
        // params carries appUrl and attribute1 to attribute10 as built in setContent.
        AppLauncher.getInstance().callApp(this.mContext, appId, params);
    }
}
