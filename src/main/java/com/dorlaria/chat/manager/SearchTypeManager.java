/*
 * Creates a search view controller for a named search type and forwards list and query calls to
 * it. initSearchListView reads the type definitions from the search_type XML through
 * SearchTypePullUtil and takes the first entry whose type equals the argument. It loads that
 * entry's class by name and builds it reflectively through a (Context, ListView) constructor. The
 * new instance is given the entry's config params and the data listener. Until a type has been
 * built, setSearchDataListener and search do nothing.
 */
package com.dorlaria.chat.manager;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListView;

import com.dorlaria.app.VPClient;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.bean.SearchTypeBean;
import com.dorlaria.chat.interfaces.ISearchDataListener;
import com.dorlaria.chat.interfaces.ISearchTypeDetail;
import com.dorlaria.chat.util.SearchTypePullUtil;
import com.dorlaria.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * 搜索类型管理工具
 */
public class SearchTypeManager {
    protected Context mContext;
    protected ListView listView;
    protected ISearchTypeDetail detail;
    protected ISearchDataListener searchDataListener;

    public SearchTypeManager(Context context) {
        this(context, null, null);
    }

    public SearchTypeManager(Context context, ListView listView, ISearchDataListener searchDataListener) {
        this.mContext = context;
        this.listView = listView;
        this.searchDataListener = searchDataListener;
    }

    /**
     * 初始化搜索ListView
     * @param searchType 搜索类型
     */
    public void initSearchListView(String searchType) {
        if (searchType == null || searchType.equals("")) {
            LogUtils.e("SearchTypeManager.initListView params is empty");
            return;
        }
        // The definitions are parsed again on each call. An unknown type or an empty list leaves
        // any previous detail in place.
        SearchTypePullUtil pullUtil = new SearchTypePullUtil();
        List<SearchTypeBean> list = pullUtil.getSearchTypeDataFromXml(VPClient.getInstance().getApplicationContext(), "search_type");
        if (null == list || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getType().equals(searchType)) {
                getSearchTypeView(list.get(i).getType(), list.get(i).getClassName(), list.get(i).getConfigParams());
                break;
            }
        }
    }

    public void getSearchTypeView(String searchType, Class clz, List<ChatConfigParams> params) {
        if (clz == null || searchType == null) {
            return;
        }
        try {
            Class[] types = {Context.class, ListView.class};
            // The ListView may still be null here. setListView hands a later view to the detail.
            Object[] args = {mContext, listView};
            // The class must declare a constructor taking exactly Context and ListView and must
            // implement ISearchTypeDetail. setAccessible lets a non-public constructor be used. A
            // failure before construction is printed and leaves detail as it was.
            Constructor cons = clz.getDeclaredConstructor(types);
            cons.setAccessible(true);
            detail = (ISearchTypeDetail) cons.newInstance(args);
            detail.init(params);
            detail.setSearchDataListener(searchDataListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getSearchTypeView(String searchType, String clzName, List<ChatConfigParams> params) {
        if(TextUtils.isEmpty(clzName) || searchType == null){
            LogUtils.e("SearchTypeManager.getSearchTypeView.params msgType("+searchType+") is empty or clzName("+clzName+") is empty");
            return;
        }
        try {
            Class clz = Class.forName(clzName);
            getSearchTypeView(searchType, clz, params);
        } catch (ClassNotFoundException e) {
            LogUtils.e("SearchTypeManager.getSearchTypeView.params clzName("+clzName+") is not found");
            e.printStackTrace();
        }
    }

    public void setListView(ListView listView) {
        // The view is stored even without a detail, so the next built detail receives it through
        // its constructor.
        this.listView = listView;
        if (null != detail) {
            detail.initListView(listView);
        }
    }

    public void setSearchDataListener(ISearchDataListener searchDataListener) {
        // This only forwards to an existing detail. A detail built later receives the listener
        // given to the constructor instead.
        if (null != detail) {
            detail.setSearchDataListener(searchDataListener);
        }
    }

    public void search(String content) {
        if (null != detail) {
            detail.onSearch(content);
        }
    }
}
