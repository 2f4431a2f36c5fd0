package com.dorlaria.chat.util;

import android.content.Context;

import com.dorlaria.chat.bean.ModuleTypeBean;
import com.dorlaria.chat.bean.SearchTypeBean;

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

    public List<SearchTypeBean> getSearchTypeDataFromXml(Context context, String name) {
        List<SearchTypeBean> list = new ArrayList<>();
        for (ModuleTypeBean entry : ModuleTypePullUtil.readConfig(context, name, "searchType")) {
            list.add(new SearchTypeBean(entry.getType(), entry.getClassName(), entry.getConfigParams()));
        }
        return list;
    }
}
