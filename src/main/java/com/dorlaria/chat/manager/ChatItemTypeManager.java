package com.dorlaria.chat.manager;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.interfaces.IChatItemDetail;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of one chat screen: the {@link IChatItemDetail} classes configured in res/xml/chat_item_type.xml, in
 * its order, each built with its no-argument constructor and given its parameters:
 * <pre>
 * &lt;chatItems&gt;
 *     &lt;chatItem className="the IChatItemDetail class"&gt;
 *         &lt;param name="..." value="..."/&gt;
 *     &lt;/chatItem&gt;
 * &lt;/chatItems&gt;
 * </pre>
 * A class that is not in the app is skipped. A message is shown by the first item that supports it, else by the
 * item that is the default layout.
 */
public class ChatItemTypeManager {
    private static final String TAG = "ChatItemTypeManager";
    public static final String CONFIG_NAME = "chat_item_type";

    private final List<IChatItemDetail> items = new ArrayList<>();
    private IChatItemDetail defaultItem;

    public ChatItemTypeManager(Context context) {
        int id = context.getResources().getIdentifier(CONFIG_NAME, "xml", context.getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            String className = null;
            List<ChatConfigParams> params = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "chatItem".equals(parser.getName())) {
                    className = parser.getAttributeValue(null, "className");
                    params = new ArrayList<>();
                } else if (event == XmlPullParser.START_TAG && "param".equals(parser.getName()) && params != null) {
                    params.add(new ChatConfigParams(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "value")));
                } else if (event == XmlPullParser.END_TAG && "chatItem".equals(parser.getName()) && params != null) {
                    addItem(className, params);
                    params = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "reading xml/" + CONFIG_NAME, e);
        } finally {
            parser.close();
        }
    }

    private void addItem(String className, List<ChatConfigParams> params) {
        try {
            IChatItemDetail item = (IChatItemDetail) Class.forName(className).newInstance();
            item.init(params);
            items.add(item);
            if (defaultItem == null && item.isDefaultLayout()) {
                defaultItem = item;
            }
        } catch (Exception e) {
            Log.w(TAG, "chat item " + className + " skipped: " + e);
        }
    }

    /** The item that shows the message: the first that supports it, else the default one. */
    public IChatItemDetail getItem(AbstractMsgHis msg) {
        for (IChatItemDetail item : items) {
            if (item.isSupport(msg)) {
                return item;
            }
        }
        return defaultItem;
    }

    public void onCreate(Context context, Map<String, Object> config) {
        for (IChatItemDetail item : items) {
            item.onCreate(context, config);
        }
    }

    public void onNotifyData(Context context, Map<String, Object> config) {
        for (IChatItemDetail item : items) {
            item.onNotifyData(context, config);
        }
    }

    public void onResume() {
        for (IChatItemDetail item : items) {
            item.onResume();
        }
    }

    public void onStop() {
        for (IChatItemDetail item : items) {
            item.onStop();
        }
    }

    public void onDestroy() {
        for (IChatItemDetail item : items) {
            item.onDestroy();
        }
    }
}
