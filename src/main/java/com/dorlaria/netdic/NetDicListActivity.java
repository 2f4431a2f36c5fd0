/*
 * Lists the user's network-disk files and opens a download screen for the tapped one. onCreate
 * builds an empty adapter, shows the mask and sends request 1071 with the user id. The reply comes
 * back to the handler methods named in registerRequestHandler, and both of them hide the mask. On
 * success the list is replaced and the empty text is shown when nothing came back. A tap passes
 * the file's url, name and size to DownloadActivity.
 */
package com.dorlaria.netdic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.activity.DownloadActivity;
import com.dorlaria.adapter.NetDicAdapter;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.NetDicBean;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.RequestNetChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The network disk (action {@code ActionConstans.ACTION_NETDIC_LIST}, an entry of the work tab): the files of
 * request 1071 in {@link NetDicAdapter}; a tap on a file downloads it in {@link DownloadActivity}.
 */
public class NetDicListActivity extends BaseActivity implements NetDicAdapter.OnclickNetdic {
    private NetDicAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netdic_list);
        createCenterTitle(getString(R.string.netdic_list_title));
        tvEmpty = (TextView) findViewById(R.id.tv_netdic_empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_netdic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NetDicAdapter(this, new ArrayList<NetDicBean>());
        adapter.setmOnclickNetdic(this);
        recyclerView.setAdapter(adapter);
        // The mask is shown before sending; both the success and the failure handler hide it.
        showMask();
        VPClient.sendRequest(1071, "userId", VPClient.getUserId());
    }

    @Override
    protected void registerRequestHandler() {
        // The strings name the handler methods below, so a rename must change both.
        requestCompleteListener.put(1071, "queryNetDicsSuccess");
        requestErrorListener.put(1071, "queryNetDicsFail");
    }

    @SuppressWarnings("unchecked")
    public void queryNetDicsSuccess(HashMap<String, Object> result) {
        hideMask();
        // The map holds plain Objects, hence the unchecked cast; a missing key gives null, which
        // is replaced by an empty list below.
        List<NetDicBean> list = (List<NetDicBean>) result.get("netdics");
        // Cleared first so a repeated reply replaces the rows instead of appending to them.
        adapter.clear();
        adapter.addItem(list == null ? new ArrayList<NetDicBean>() : list);
        // Checked after adding, so an empty or missing list shows the empty text.
        tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void queryNetDicsFail(RequestErrorEvent error) {
        hideMask();
        RequestNetChecker.checkIsNetError(this, error);
    }

    @Override
    public void onClickNetdic(NetDicBean bean) {
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("url", bean.getUrl());
        intent.putExtra("fileName", bean.getFileName());
        intent.putExtra("fileSize", bean.getFileSize());
        startActivity(intent);
    }
}
