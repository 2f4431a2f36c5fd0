package com.dorlaria.chat.interfaces;

import android.widget.ListView;

import com.dorlaria.chat.bean.ChatConfigParams;

import java.util.List;

/**
 * A typed search, named in the "search_type" configuration. Its class has a (Context, ListView) constructor; it
 * shows its results in the list view.
 */
public interface ISearchTypeDetail {

    /** The parameters of its configuration entry. */
    void init(List<ChatConfigParams> params);

    void setSearchDataListener(ISearchDataListener searchDataListener);

    void initListView(ListView listView);

    void onSearch(String content);
}
