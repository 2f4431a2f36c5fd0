/*
 * Shows the current user's meetings for one status, given by the "states" argument, as a
 * pull-to-refresh list that loads another page when scrolled to its end, and lets an item open the
 * meeting screen. List data is asked for with request 583 and arrives in queryMeetingListSuccess
 * or queryMeetingListFail. Tapping an item sends request 582, whose result arrives in
 * accessMeetingSuccess or accessMeetingFail. The flags isDownPlush and isUpPlush, set before each
 * 583 request, tell the success handler whether to replace or append the cached list.
 * isVisibleToUser, kept by setUserVisibleHint, onResume and onPause, gates toasts, the switch
 * between list and empty layout, and navigation.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.contact.fragment.BaseFragment;
import com.dorlaria.meeting.adapter.MeetingNotEndAdapter;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的会议 - 未开始会议基类型Fragment
 */
public class MeetingNotBeginBaseFragment extends BaseFragment {

    private RecyclerView recycler_view;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private MeetingNotEndAdapter mMeetingEndAdapter;
    private RelativeLayout lyt_no_data;  // 没有数据时显示布局
    private ViewSwitcher switcher; // 布局转换显示 有数据  没有数据时
    private Animation slide_in_left, slide_out_right;
    /**
     * Paging state of the last request; begin starts at 1 and moves by length per loaded page, and
     * each successful response replaces it with the page it carries.
     */
    protected Page page; // 分页
    /**
     * Also the step for begin when loading more: with 10, the second page starts at begin 11.
     */
    protected int requestPageLength = 10; // 每页条数
    /**
     * Holds every row shown so far; a full reload swaps in the response list, while loading more
     * appends to it.
     */
    private List<MpMeetings> meetingsList = new ArrayList<MpMeetings>(); // 数据缓存
    /**
     * Read from the "states" argument; sent with every list request and compared with each
     * response so only matching lists are taken.
     */
    private String status; // 状态 MeetingStatus
    /**
     * Created in setSwipeRefreshLayout, cleared in onStop, and recreated on demand by the refresh
     * listener.
     */
    protected Handler refreshHandler = null;
    /**
     * Delay in milliseconds after which refreshRunnable hides the spinner, even if the list has
     * not arrived yet.
     */
    protected long autoRefreshFinish = 5 * 1000;  // 控件 隐藏 running  刷新完成
    /**
     * Exactly one of these two flags is set before each list request: down for a reload from begin
     * 1, up for an appended page.
     */
    private boolean isDownPlush = false;  // 下拉刷新标识
    private boolean isUpPlush = false;  // 上拉刷新标识

    private boolean isSelectEnter = false; // 只有选择我进入的页面 才会执行，否则其它页面不响应

    /**
     * These fields hold the tapped item's details between sending request 582 and its success
     * callback, which uses them to start the call and build the intent.
     */
    private long meetingId; // 会议id
    private String enterMeetingId; // 会议编号
    private long createById; // 会议创建人id
    private String enterPwd; // 会议密码
    private String title; // 会议标题

    private boolean isVisibleToUser; // 用于判断当前页面 是否可见(解决不可见也刷新界面问题)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_meeting_list, container, false);
        status = getArguments().getString("states");
        initView(view);
        queryMeetingList(); // 查询数据
        // The scroll listener and the list success handler both use mMeetingEndAdapter, which is
        // first assigned here.
        initListAdapter();
        return view;
    }

    private void initView(View view) {
        recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);

        recycler_view.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler_view.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        lyt_no_data = (RelativeLayout) view.findViewById(R.id.lyt_no_data);
        switcher = (ViewSwitcher) view.findViewById(R.id.switcher);

        setAdminAnimation();
        setSwipeRefreshLayout();
        loadMore();
    }

    private void setAdminAnimation() {
        slide_in_left = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);

        switcher.setInAnimation(slide_in_left);
        switcher.setOutAnimation(slide_out_right);
        // Child 1 is the empty layout, so the page shows "no data" until a response with rows
        // switches it.
        switcher.setDisplayedChild(1);
    }

    /**
     *  下拉刷新
     */
    private void setSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Starts again from begin 1 and marks the next response as a replacement of
                    // the whole list.
                    queryMeetingList();
                    if (refreshHandler == null) {
                        refreshHandler = new Handler();
                    }
                    // The spinner is hidden after autoRefreshFinish even if no response arrives; a
                    // handler is made here if onStop has cleared it.
                    refreshHandler.postDelayed(refreshRunnable, autoRefreshFinish);
                }
            });
        }
        refreshHandler = new Handler();
    }

    /**
     * 上拉加载
     */
    private void loadMore() {
        recycler_view.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling stops with the last adapter position visible, e.g.
                // position 9 with 10 items gives 9 + 1 == 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == mMeetingEndAdapter.getItemCount()) {
                    if (page != null) {
                        // Both branches show the same toast whenever the current page equals the
                        // total, so nothing more is requested on the last page.
                        if (page.getCurrentPage() == page.getTotalPage() && page.getCurrentPage() == 1) {
                            Toast.makeText(getActivity(), "暂无更多数据", Toast.LENGTH_LONG).show();
                            return;
                        } else if (page.getCurrentPage() == page.getTotalPage() && page.getCurrentPage() != 1) {
                            Toast.makeText(getActivity(), "暂无更多数据", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            mMeetingEndAdapter.changeMoreStatus(MeetingNotEndAdapter.LOADING_MORE);
                            isDownPlush = false;
                            isUpPlush = true;
                            // Advances to the next page, e.g. begin 1 with length 10 becomes 11;
                            // queryMeetingListFail steps it back if the request fails.
                            page.setBegin(page.getBegin() + page.getLength());
                            queryMeetingList(page); // 查询数据
                        }
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Updated on every scroll so onScrollStateChanged can compare it with the item
                // count once scrolling settles.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing pending callbacks keeps refreshRunnable from running after the fragment stops;
        // the spinner is hidden directly below instead.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Only touches the spinner if it is still showing.
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private void initListAdapter() {
        mMeetingEndAdapter = new MeetingNotEndAdapter(getActivity(), meetingsList, this.status);
        recycler_view.setAdapter(mMeetingEndAdapter);
        mMeetingEndAdapter.setEnterMeetingInterface(new MeetingNotEndAdapter.OnClickEnterMeetingInterface() {
            @Override
            public void enterMeeting(long meetingId, String enterMeetingNumber, String pwd, long createById,String title) {
                // Items without a meeting number do nothing when tapped.
                if (!TextUtils.isEmpty(enterMeetingNumber)) {
                    // The no-network toast only warns; the enter request below is still sent.
                    if (!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext()) && isVisibleToUser) {
                        Toast.makeText(VPClient.getInstance().getApplicationContext(), VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork), Toast.LENGTH_SHORT).show();
                    }
                    MeetingNotBeginBaseFragment.this.meetingId = meetingId;
                    MeetingNotBeginBaseFragment.this.enterMeetingId = enterMeetingNumber;
                    MeetingNotBeginBaseFragment.this.createById = createById;
                    MeetingNotBeginBaseFragment.this.enterPwd = pwd;
                    MeetingNotBeginBaseFragment.this.title = title;
                    // Marking this fragment as the sender of 582 lets only its
                    // accessMeetingSuccess open the meeting screen, using the fields stored just
                    // above.
                    isSelectEnter = true;
                    // 582: 进入会议请求
                    VPClient.sendRequest(582, "meetingId", MeetingNotBeginBaseFragment.this.meetingId, "userId", VPClient.getUserId());
                }
            }
        });
    }

    /**
     * 判断fragment是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // A page that was off screen when its list arrived shows that list once it is selected.
        if (isVisibleToUser && switcher != null && meetingsList != null) {
            switcher.setDisplayedChild(meetingsList.size() > 0 ? 0 : 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes visibility from the user-visible hint, then reloads from the first page on every
        // resume.
        this.isVisibleToUser = getUserVisibleHint();
        queryMeetingList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused page shows no toasts, does not switch layouts and does not navigate.
        this.isVisibleToUser = false;
    }

    @Override
    protected void registerRequestHandler() {
        // Maps request 583 (list by status) and 582 (enter meeting) to the public callbacks below;
        // the strings match those method names.
        requestCompleteListener.put(583, "queryMeetingListSuccess");
        requestErrorListener.put(583, "queryMeetingListFail");

        requestCompleteListener.put(582, "accessMeetingSuccess");
        requestErrorListener.put(582, "accessMeetingFail");
    }

    /**
     * 进入会议请求成功，跳转会议界面
     */
    public void accessMeetingSuccess(HashMap<String, Object> params){
        hideMask();
        // Null or empty params leave the screen unchanged, apart from hiding the mask.
        if (params != null && params.size() > 0) {
            String errCode = (String) params.get("errCode");
            String errMsg = (String) params.get("errMsg");

            // An errCode of "S", in any letter case, means success; anything else shows errMsg.
            if (!TextUtils.isEmpty(errCode) && errCode.equalsIgnoreCase("S")) {
                if (isVisibleToUser) {
                    if (isSelectEnter) {
                        // Cleared before navigating so a later 582 response does not open the
                        // screen a second time.
                        isSelectEnter = false;
                        MessageHandlerUtil.makeCallMeeting(enterMeetingId, enterPwd);
                        Intent intent = new Intent(getActivity(), MeetingVideoActivity.class);
                        if (meetingId != 0) {
                            intent.putExtra("meetingId", meetingId);
                        }

                        if (createById != 0) {
                            // The creator id travels under the key "createdMeetingId".
                            intent.putExtra("createdMeetingId", createById);
                        }

                        intent.putExtra("title", title);

                        // With a zero meeting id the call is still placed by makeCallMeeting, but
                        // no screen is opened.
                        if (meetingId != 0) {
                            startActivity(intent);
                        }
                    }
                }
            } else {
                if (isVisibleToUser) {
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void accessMeetingFail(RequestErrorEvent e){
        hideMask();
        // Clearing the flag means a later 582 success will not navigate for this tap.
        isSelectEnter = false;
        if (e != null) {
            if (e.exception != null) {
                if (e.exception instanceof NoConnectionError) {
                    // No-connection errors get the no-network text; any other error without a
                    // message falls back to no_network_tip.
                    e.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
                }
            }

            if (TextUtils.isEmpty(e.errMsg)) {
                e.errMsg = getString(R.string.no_network_tip);
            }
            if (isVisibleToUser) {
                Toast.makeText(getContext(), e.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void queryMeetingStatusSuccess(HashMap<String, Object> params){
        hideMask();
        if (params != null && params.size() > 0) {
            String meetingStatus = (String) params.get("meetingStatus");
            if (!TextUtils.isEmpty(meetingStatus)) {
                // Only the status "MEETING" opens the meeting screen, with the ids stored by the
                // last tapped item.
                if (meetingStatus.equals("MEETING") && isVisibleToUser) {
                    MessageHandlerUtil.makeCallMeeting(enterMeetingId, enterPwd);
                    Intent intent = new Intent(getActivity(), MeetingVideoActivity.class);
                    if (meetingId != 0) {
                        intent.putExtra("meetingId", meetingId);
                    }
                    startActivity(intent);
                }
            }

            // The adapter is refreshed whatever status came back.
            if (mMeetingEndAdapter != null) {
                mMeetingEndAdapter.notifyDataSetChanged();
            }
        }
    }

    public void queryMeetingListSuccess(HashMap<String, Object> params) {
        if (params != null && params.size() > 0){
            String status = (String) params.get("status");
            // Responses with no status or another status are ignored, so each fragment keeps only
            // its own list.
            if(TextUtils.isEmpty(status) || !this.status.equals(status)){
                return;
            }
            // The response page replaces the local one, so the next load-more steps on from its
            // begin.
            page = (Page) params.get("page");
            if (isDownPlush) {
                // A reload adopts the response list object itself, dropping any earlier pages.
                meetingsList = (List<MpMeetings>) params.get("meetings");
                mMeetingEndAdapter.setItem(meetingsList);
            } else if (isUpPlush) {
                List<MpMeetings> mpMeetingsList = (List<MpMeetings>) params.get("meetings");
                // Loading more appends the new rows and resets the adapter's load-more status that
                // was set when the load started.
                meetingsList.addAll(mpMeetingsList);
                mMeetingEndAdapter.changeMoreStatus(MeetingNotEndAdapter.NO_LOAD_MORE);
                mMeetingEndAdapter.setItem(meetingsList);
            }

            mMeetingEndAdapter.notifyDataSetChanged();
            if (isVisibleToUser) {
                // Child 0 shows the list and child 1 the empty layout. The switch only happens
                // while visible; setUserVisibleHint brings a hidden page up to date when selected.
                if (switcher.getDisplayedChild() == 0) {
                    if (meetingsList != null && meetingsList.size() > 0) {
                        switcher.setDisplayedChild(0);
                    } else {
                        switcher.setDisplayedChild(1);
                    }
                } else {
                    // Whichever child is showing, a list with rows ends on child 0 and an empty
                    // list on child 1.
                    if (meetingsList != null && meetingsList.size() == 0) {
                        switcher.setDisplayedChild(1);
                    } else {
                        switcher.setDisplayedChild(0);
                    }
                }
            }
        }
    }

    public void queryMeetingListFail(RequestErrorEvent e) {
        // A failed page load undoes the begin step, e.g. 11 back to 1, so a later scroll asks for
        // the same page again.
        if (isUpPlush) {
            if (page != null) {
                page.setBegin(page.getBegin() - page.getLength());
            }
            if (mMeetingEndAdapter != null) {
                mMeetingEndAdapter.changeMoreStatus(MeetingNotEndAdapter.NO_LOAD_MORE);
            }
            isUpPlush = false;
        }
        if (isVisibleToUser) {
            if (e != null) {
                if (e.exception != null) {
                    // Failures reset paging even when hidden, but the message is only built and
                    // shown while visible.
                    if (e.exception instanceof NoConnectionError) {
                        e.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
                    }
                }

                if (TextUtils.isEmpty(e.errMsg)) {
                    e.errMsg = getString(R.string.no_network_tip);
                }
                Toast.makeText(getContext(), e.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void queryMeetingStatusFail(RequestErrorEvent e){
        if(isVisibleToUser){
            if (e != null) {
                if (e.exception != null) {
                    if (e.exception instanceof NoConnectionError) {
                        e.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
                    }
                }

                if (TextUtils.isEmpty(e.errMsg)) {
                    e.errMsg = getString(R.string.no_network_tip);
                }
            }
        }
    }

    private void queryMeetingList() {
        // The page is reset every time, so this always asks for the first page of
        // requestPageLength rows with a total count.
        page = null;

        if (page == null) {
            page = new Page();
            page.setLength(requestPageLength);
            page.setCount(true);
            // Begin counts from 1 here, matching the step added in loadMore.
            page.setBegin(1);
        }
        isDownPlush = true;
        isUpPlush = false;
        queryMeetingList(page); // 查询数据
    }

    private void queryMeetingList(Page page) {
        // The result of this network check is not used; the 583 request is sent with this
        // fragment's status, the user id and the given page.
        NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext());
        // 583: 按状态查询会议列表
        VPClient.sendRequest(583, "status", status, "userId", VPClient.getUserId(), "page", page);
    }

}
