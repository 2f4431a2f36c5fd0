/*
 * Lists the meetings of one status (argument "states") ten at a time, with pull-to-refresh and
 * load-more. Every load goes through request 583 with a Page. queryMeetingList() restarts at the
 * first page, and the scroll listener advances the page's begin. The reply handler replaces or
 * appends to meetingsList depending on isUpPlush. The page field holds the server's last Page,
 * whose current and total pages decide whether scrolling may load more. A pull-down posts a
 * runnable that stops the spinner after five seconds, and a reply or onStop stops it at once.
 */
package com.dorlaria.meeting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.contact.fragment.BaseFragment;
import com.dorlaria.meeting.adapter.MeetingEndRecyclerAdapter;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的会议 - 已结束 / 已取消的会议 (argument "states": COMPLETE or CANCEL): the list of request 583 for that
 * status, 10 rows a page; pull down reloads the first page, scrolling to the end loads the next one. A row opens
 * the meeting's details (MeetingEndRecyclerAdapter).
 */
public class MeetingEndBaseFragment extends BaseFragment {

    private RecyclerView recycler_view;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private ViewSwitcher switcher;
    private MeetingEndRecyclerAdapter adapter;
    private List<MpMeetings> meetingsList = new ArrayList<MpMeetings>();
    /**
     * Null until the first request; after each reply it is the Page the server sent back.
     */
    protected Page page;
    protected int requestPageLength = 10;
    private String status;
    /**
     * True only while a next-page request is out; it makes the reply append instead of replace,
     * and makes a failure roll the page back.
     */
    private boolean isUpPlush = false;
    /**
     * Error toasts are shown only while this is true.
     */
    private boolean isVisibleToUser;
    protected Handler refreshHandler = new Handler();
    /**
     * Milliseconds the pull-down spinner may run without a reply: 5000.
     */
    protected long autoRefreshFinish = 5 * 1000;

    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_meeting_list, container, false);
        status = getArguments().getString("states");
        recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler_view.setLayoutManager(layoutManager);
        adapter = new MeetingEndRecyclerAdapter(getActivity(), meetingsList);
        recycler_view.setAdapter(adapter);
        switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        // Child 1 is the one the reply handler picks for an empty list, so the screen starts out
        // empty until the first reply.
        switcher.setDisplayedChild(1);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryMeetingList();
                // If no reply comes, the runnable still stops the spinner five seconds later.
                refreshHandler.postDelayed(refreshRunnable, autoRefreshFinish);
            }
        });
        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads more only when scrolling has stopped with the adapter's last item on
                // screen and a page is known.
                if (newState != RecyclerView.SCROLL_STATE_IDLE
                        || layoutManager.findLastVisibleItemPosition() + 1 != adapter.getItemCount() || page == null) {
                    return;
                }
                // Example: currentPage 3 of totalPage 3 shows the no-more toast and sends nothing.
                if (page.getCurrentPage() >= page.getTotalPage()) {
                    Toast.makeText(getActivity(), "暂无更多数据", Toast.LENGTH_LONG).show();
                    return;
                }
                adapter.changeMoreStatus(MeetingEndRecyclerAdapter.LOADING_MORE);
                isUpPlush = true;
                // Begin moves by one page, e.g. begin 1 with length 10 becomes 11; the failure
                // handler moves it back.
                page.setBegin(page.getBegin() + page.getLength());
                queryMeetingList(page);
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        // Each resume reloads from the first page, dropping any further pages loaded before.
        queryMeetingList();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshHandler.removeCallbacks(refreshRunnable);
        // Stops the spinner now, since the posted runnable that would have stopped it was just
        // removed.
        refreshRunnable.run();
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(583, "queryMeetingListSuccess");
        requestErrorListener.put(583, "queryMeetingListFail");
    }

    public void queryMeetingListSuccess(HashMap<String, Object> params) {
        // Only replies carrying this fragment's status are taken, so a reply for another status
        // does not fill this list.
        if (params == null || !status.equals(params.get("status"))) {
            return;
        }
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshRunnable.run();
        // The server's Page replaces the local one, so its current and total pages drive the next
        // scroll check.
        page = (Page) params.get("page");
        List<MpMeetings> meetings = (List<MpMeetings>) params.get("meetings");
        if (meetings == null) {
            meetings = new ArrayList<MpMeetings>();
        }
        if (isUpPlush) {
            meetingsList.addAll(meetings);
            adapter.changeMoreStatus(MeetingEndRecyclerAdapter.NO_LOAD_MORE);
        } else {
            // A first-page reply replaces the list object itself; the adapter is handed the new
            // one below.
            meetingsList = meetings;
        }
        isUpPlush = false;
        adapter.setItem(meetingsList);
        switcher.setDisplayedChild(meetingsList.size() > 0 ? 0 : 1);
    }

    public void queryMeetingListFail(RequestErrorEvent e) {
        if (isUpPlush && page != null) {
            adapter.changeMoreStatus(MeetingEndRecyclerAdapter.NO_LOAD_MORE);
            // Rolls back the step the scroll listener made, e.g. 11 back to 1, so the next scroll
            // asks for the same page again.
            page.setBegin(page.getBegin() - page.getLength());
        }
        isUpPlush = false;
        if (!isVisibleToUser || e == null) {
            return;
        }
        // A NoConnectionError replaces any server message with the no-network text.
        if (e.exception instanceof NoConnectionError) {
            e.errMsg = getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(e.errMsg)) {
            e.errMsg = getString(R.string.no_network_tip);
        }
        Toast.makeText(getActivity(), e.errMsg, Toast.LENGTH_SHORT).show();
    }

    private void queryMeetingList() {
        page = new Page();
        page.setLength(requestPageLength);
        // Asks for counts so the reply carries the total pages the scroll check needs.
        page.setCount(true);
        page.setBegin(1);
        isUpPlush = false;
        queryMeetingList(page);
    }

    private void queryMeetingList(Page page) {
        VPClient.sendRequest(583, "status", status, "userId", VPClient.getUserId(), "page", page);
    }
}
