package com.dorlaria.chat.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.bean.SearchTypeBean;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the typed-search configuration from the app's xml resource of the given name (res/xml/&lt;name&gt;.xml):
 * <pre>
 * &lt;searchTypes&gt;
 *     &lt;searchType type="..." className="the ISearchTypeDetail class"&gt;
 *         &lt;param name="..." value="..."/&gt;
 *     &lt;/searchType&gt;
 * &lt;/searchTypes&gt;
 * </pre>
 * Without such a resource the list is empty.
 */
public class SearchTypePullUtil {
    private static final String TAG = "SearchTypePullUtil";

    public List<SearchTypeBean> getSearchTypeDataFromXml(Context context, String name) {
        List<SearchTypeBean> list = new ArrayList<>();
        if (context == null || name == null) {
            return list;
        }
        int id = context.getResources().getIdentifier(name, "xml", context.getPackageName());
        if (id == 0) {
            return list;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            String type = null;
            String className = null;
            List<ChatConfigParams> params = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("searchType".equals(parser.getName())) {
                        type = parser.getAttributeValue(null, "type");
                        className = parser.getAttributeValue(null, "className");
                        params = new ArrayList<>();
                    } else if ("param".equals(parser.getName()) && params != null) {
                        params.add(new ChatConfigParams(parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "value")));
                    }
                } else if (event == XmlPullParser.END_TAG && "searchType".equals(parser.getName()) && params != null) {
                    list.add(new SearchTypeBean(type, className, params));
                    params = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "reading xml/" + name, e);
        } finally {
            parser.close();
        }
        return list;
    }
}
