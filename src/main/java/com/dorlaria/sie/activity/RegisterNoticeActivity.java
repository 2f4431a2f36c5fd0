/*
 * Shows a vertical list of registration notices in a RecyclerView through NoticeAdapter. onCreate
 * runs initView first so recyclerView exists, then initValues fills dataList before initAdapter
 * hands it to the adapter. The entries are two NoticeBean objects built locally with fixed user
 * names. The refresh layout is looked up, but no listener is attached.
 */
package com.dorlaria.sie.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.sie.adapter.NoticeAdapter;
import com.dorlaria.sie.bean.NoticeBean;

import java.util.ArrayList;
import java.util.List;

public class RegisterNoticeActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private NoticeAdapter noticeAdapter;
    protected SwipeRefreshLayout swipeRefreshLayout; //刷新控件
    private List<NoticeBean> dataList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_recycle_activity);
        initView();
        initValues();
        initAdapter();
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    /**
     * Adds the two beans in order, so the list shows user A above user B.
     */
    private void initValues() {
        NoticeBean bean = new NoticeBean();
        bean.userName = "用户A注册信息";
        dataList.add(bean);
        NoticeBean bean1 = new NoticeBean();
        bean1.userName = "用户B注册信息";
        dataList.add(bean1);
    }


    /**
     * Must run after initView and initValues, since it needs both the RecyclerView and the filled
     * list.
     */
    private void initAdapter() {
        noticeAdapter = new NoticeAdapter(this, dataList);
        recyclerView.setAdapter(noticeAdapter);
    }

    /**
     * Registers no handlers. This screen sends no requests.
     */
    @Override
    protected void registerRequestHandler() {
    }
}
