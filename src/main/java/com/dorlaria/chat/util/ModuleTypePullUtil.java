/*
 * Turns an xml resource into ModuleTypeBean entries, one per entry element, each with its type,
 * className and param children. The module configuration and ITBAppTypePullUtil's toolbar apps
 * share readConfig and differ only in the entry tag's name.
 */
package com.dorlaria.chat.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.bean.ModuleTypeBean;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the message module configuration from the app's xml resource of the given name (res/xml/&lt;name&gt;.xml):
 * <pre>
 * &lt;moduleTypes&gt;
 *     &lt;moduleType type="SINGLE" className="the IMsgMouduleTypeDetail class"&gt;
 *         &lt;param name="..." value="..."/&gt;
 *     &lt;/moduleType&gt;
 * &lt;/moduleTypes&gt;
 * </pre>
 * Without such a resource the list is empty.
 */
public class ModuleTypePullUtil {
    private static final String TAG = "ModuleTypePullUtil";

    public List<ModuleTypeBean> getModuleTypeDataFromXml(Context context, String name) {
        return readConfig(context, name, "moduleType");
    }

    /** The entries of a configuration of this form whose entry element is {@code entryTag}. */
    static List<ModuleTypeBean> readConfig(Context context, String name, String entryTag) {
        List<ModuleTypeBean> list = new ArrayList<>();
        if (context == null || name == null) {
            return list;
        }
        // getIdentifier answers 0 when the app's package has no xml resource of this name, so a
        // missing configuration gives an empty list rather than an exception.
        int id = context.getResources().getIdentifier(name, "xml", context.getPackageName());
        if (id == 0) {
            return list;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            // These hold the entry being read. params is null outside an entry, which keeps stray
            // param elements and unmatched end tags from adding anything.
            String type = null;
            String className = null;
            List<ChatConfigParams> params = null;
            // The loop starts from the parser's current event and walks every event until
            // END_DOCUMENT.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (entryTag.equals(parser.getName())) {
                        type = parser.getAttributeValue(null, "type");
                        className = parser.getAttributeValue(null, "className");
                        params = new ArrayList<>();
                    } else if ("param".equals(parser.getName()) && params != null) {
                        params.add(new ChatConfigParams(parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "value")));
                    }
                } else if (event == XmlPullParser.END_TAG && entryTag.equals(parser.getName()) && params != null) {
                    // An entry is added only at its end tag, once all its params are read. Setting
                    // params back to null closes it.
                    list.add(new ModuleTypeBean(type, className, params));
                    params = null;
                }
            }
        } catch (Exception e) {
            // A parse failure is logged, not thrown, and the entries completed before it are still
            // returned.
            Log.e(TAG, "reading xml/" + name, e);
        } finally {
            // The parser is released whether parsing ended normally or failed.
            parser.close();
        }
        return list;
    }
}
