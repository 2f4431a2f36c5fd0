/*
 * Shows a paged, pull-to-refresh list of meetings filtered by the "states" fragment argument, and
 * lets the user join one of them. onCreateView reads the status, builds the views and sends the
 * first-page query before attaching the adapter, and onResume queries page one again. Replies to
 * request 583 come back to queryMeetingListSuccess or queryMeetingListFail through the names set
 * in registerRequestHandler, and the isDownPlush/isUpPlush flags decide whether a reply replaces
 * the list or appends to it. Tapping enter saves that meeting's details in fields and sends
 * request 582, and accessMeetingSuccess reads those fields back to place the call and open
 * MeetingVideoActivity. isVisibleToUser is set in onResume and cleared in onPause, and it gates
 * toasts and navigation.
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
import com.android.xiaoyu.util.TimerTaskUtil;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.contact.fragment.BaseFragment;
import com.dorlaria.meeting.adapter.MeetingNotEndAdapter;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.meeting.util.PermissionUtil;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MeetingNotEndBaseFragment extends BaseFragment{
    private RecyclerView recycler_view;
    private MeetingNotEndAdapter mMeetingEndAdapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected Page page;
    /**
     * Page size for every request; a fresh page starts at begin 1 with this length.
     */
    protected int requestPageLength = 10;
    private RelativeLayout lyt_no_data;
    private ViewSwitcher switcher;
    private Animation slide_in_left;
    private Animation slide_out_right;

    private List<MpMeetings> meetingsList = new ArrayList<MpMeetings>();

    protected Handler refreshHandler = null;
    /**
     * Milliseconds after a pull-to-refresh before refreshRunnable stops the spinner, whether or
     * not the reply has arrived.
     */
    protected long autoRefreshFinish = 5000;

    /**
     * Status filter sent with every query; replies whose "status" differs are ignored, so several
     * fragments with different statuses can share the request code.
     */
    private String status;
    /**
     * Exactly one of the two flags is set before each query: queryMeetingList() sets isDownPlush
     * (replace the list), and the scroll listener sets isUpPlush (append the next page).
     */
    private boolean isDownPlush = false;
    private boolean isUpPlush = false;

    /**
     * These fields hold the meeting last tapped, because the 582 reply handler builds the call and
     * the intent from them rather than from the reply.
     */
    private long meetingId;
    private String enterMeetingId;
    private String enterPwd;
    private long createMeetingUserId;
    private String title;
    /**
     * Set when a tap sends 582, so a success opens the video screen once; cleared on that path or
     * on failure.
     */
    private boolean isSelectEnter = false;
    private boolean isVisibleToUser;//当前页面是否可见
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //设置布局文件
        View view = inflater.inflate(R.layout.mine_meeting_list,container,false);
        // Requires arguments with a "states" key, and status must be set before the query below
        // sends it.
        Bundle bundle = getArguments();

        status = bundle.getString("states");
        initView(view);
        // The request goes out before the adapter is created; queryMeetingListSuccess uses
        // mMeetingEndAdapter, so it has to exist by the time the reply is handled.
        queryMeetingList();
        initListAdapter();
        return view;
    }

    private void initView(View view) {
        recycler_view=(RecyclerView)view.findViewById(R.id.recycler_view);
        recycler_view.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
        recycler_view.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        swipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.refresh_layout);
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
        // Starts on child 1, the child queryMeetingListSuccess selects for an empty list, until
        // the first reply decides.
        switcher.setDisplayedChild(1);
    }
    private void setSwipeRefreshLayout() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull reloads page one, and refreshRunnable is posted so the spinner stops
                    // after autoRefreshFinish (5000 ms) even if no reply comes.
                    queryMeetingList();
                    // onStop nulls the handler, so it may need recreating here.
                    if(refreshHandler == null) {
                        refreshHandler = new Handler();
                    }
                    refreshHandler.postDelayed(refreshRunnable, autoRefreshFinish);
                }
            });
        }
        refreshHandler = new Handler();
    }

    private void loadMore(){
        recycler_view.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll so the idle check below knows which row was last on screen.
            int lastVisibleItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager= (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


                // Fires only when scrolling stops with the last adapter row visible; for example,
                // with 10 rows the last visible index is 9, and 9 + 1 == 10 triggers loading.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == mMeetingEndAdapter.getItemCount()) {

                    // With no page yet, or a single page in total, there is nothing further to
                    // fetch, so it returns without a message.
                    if(page == null || (page.getCurrentPage() == page.getTotalPage()&&page.getCurrentPage()==1)) {
                        return;
                    }
                    // On the last page of several, it only tells the user there is no more data.
                    if(page.getCurrentPage() == page.getTotalPage()&&page.getCurrentPage()!=1){
                        Toast.makeText(getActivity(), "暂无更多数据", Toast.LENGTH_LONG).show();
                        return;
                    }
                    mMeetingEndAdapter.changeMoreStatus(MeetingNotEndAdapter.LOADING_MORE);
                    isDownPlush = false;
                    isUpPlush = true;
                    // Advances the offset by one page: begin 1 with length 10 becomes 11.
                    // queryMeetingListFail subtracts it again if the request fails.
                    page.setBegin(page.getBegin() + page.getLength());
                    queryMeetingList(page);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any pending refreshRunnable so it can't run while the fragment is stopped;
        // onRefresh recreates the handler.
        if(refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
        }
        if(swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void initListAdapter(){
        mMeetingEndAdapter = new MeetingNotEndAdapter(getActivity(),meetingsList,status);
        recycler_view.setAdapter(mMeetingEndAdapter);
        mMeetingEndAdapter.setEnterMeetingInterface(new MeetingNotEndAdapter.OnClickEnterMeetingInterface() {
            @Override
            public void enterMeeting(long meetingId ,String meetingCode, String pwd, long createMeetingId, String meetingTitle) {
                // A tap on a meeting with an empty code is ignored.
                if(!TextUtils.isEmpty(meetingCode)){
                    // Offline only triggers a toast; the saved fields are still set and the
                    // request is still sent.
                    if (!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext()) && isVisibleToUser){
                        Toast.makeText(VPClient.getInstance().getApplicationContext(),VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork),Toast.LENGTH_SHORT).show();
                    }
                    MeetingNotEndBaseFragment.this.meetingId = meetingId;
                    MeetingNotEndBaseFragment.this.enterMeetingId = meetingCode;
                    MeetingNotEndBaseFragment.this.enterPwd = pwd;
                    MeetingNotEndBaseFragment.this.createMeetingUserId = createMeetingId;
                    MeetingNotEndBaseFragment.this.title = meetingTitle;
                    isSelectEnter = true;
                    // The mask stays until accessMeetingSuccess or accessMeetingFail runs, or
                    // until onPause hides it.
                    showMask(getString(R.string.meeting_notice_title_str),getString(R.string.meeting_into_ing_str));
                    VPClient.sendRequest(582, new Object[]{"meetingId", meetingId,
                            "userId",VPClient.getUserId()});//请求进入会议
                }
            }

        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page one, which also resets page and the append/replace flags.
        isVisibleToUser = true;
        queryMeetingList();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
        hideMask();
    }
    @Override
    protected void registerRequestHandler() {
        // Maps request codes to handler method names on this class; the strings must match the
        // public methods below exactly.
        requestCompleteListener.put(583,"queryMeetingListSuccess");
        requestErrorListener.put(583,"queryMeetingListFail");
        requestCompleteListener.put(582,"accessMeetingSuccess");
        requestErrorListener.put(582, "accessMeetingFail");
    }

    public void accessMeetingSuccess(HashMap<String, Object> responseData) {
        hideMask();
        if(responseData != null && responseData.size() > 0) {
            String errCode = (String)responseData.get("errCode");
            String errMsg = (String)responseData.get("errMsg");
            // An errCode of "S" (any case) means the meeting can be entered; anything else shows
            // errMsg when the page is visible.
            if(!TextUtils.isEmpty(errCode) && errCode.equalsIgnoreCase("S")) {//成功
                TimerTaskUtil.startTimer(getActivity(), 10000L);
                //检查权限
                PermissionUtil.requestPermission((BaseActivity) getActivity(), getActivity());
                // Navigates only if the page is visible and the reply follows a tap; isSelectEnter
                // is cleared first so a second reply can't open the screen again.
                if(MeetingNotEndBaseFragment.this.isVisibleToUser && isSelectEnter) {
                    isSelectEnter = false;
                    //点击回调呼叫进入会议
                    MessageHandlerUtil.makeCallMeeting(enterMeetingId, enterPwd);
                    Intent intent = new Intent(getActivity(), MeetingVideoActivity.class);
                    if(meetingId != 0){
                        intent.putExtra("meetingId",meetingId);
                    }
                    if(createMeetingUserId != 0) {
                        intent.putExtra("createdMeetingId", createMeetingUserId);
                    }
                    intent.putExtra("title",title);
                    // The call is placed even when meetingId is 0, but the video screen opens only
                    // for a non-zero id.
                    if(meetingId!=0) {
                        startActivity(intent);
                    }
                }
            } else {
                if(MeetingNotEndBaseFragment.this.isVisibleToUser) {
                    Toast.makeText(getContext(),errMsg,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void accessMeetingFail(RequestErrorEvent event) {
        hideMask();
        isSelectEnter = false;
        if(MeetingNotEndBaseFragment.this.isVisibleToUser) {
            // A NoConnectionError gets the no-network text, and an empty message falls back to
            // no_network_tip.
            if(event != null && event.exception != null && (event.exception instanceof NoConnectionError)){
                event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
            if (TextUtils.isEmpty(event.errMsg)) {
                event.errMsg = getString(R.string.no_network_tip);
            }
            Toast.makeText(getContext(), event.errMsg, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * When the reply reports "MEETING" and the page is visible, it places the call with the saved
     * code and password and opens the video screen; unlike accessMeetingSuccess, it passes no
     * title and starts even when meetingId is 0.
     */
    public void queryMeetingStatusSuccess(HashMap<String,Object> map){
        hideMask();
        if(map != null && map.size() > 0) {
            String meetingStatus = (String)map.get("meetingStatus");
            if(!TextUtils.isEmpty(meetingStatus) && meetingStatus.equals("MEETING")) {//会议中
                if(isVisibleToUser) {
                    //点击回调呼叫进入会议
                    MessageHandlerUtil.makeCallMeeting(enterMeetingId, enterPwd);
                    Intent intent = new Intent(getActivity(), MeetingVideoActivity.class);
                    if(meetingId != 0){
                        intent.putExtra("meetingId",meetingId);
                    }
                    if(createMeetingUserId != 0) {
                        intent.putExtra("createdMeetingId", createMeetingUserId);
                    }
                    startActivity(intent);
                }
            }
            if(mMeetingEndAdapter != null){
                mMeetingEndAdapter.notifyDataSetChanged();
            }
        }
    }
    public void queryMeetingStatusFail(RequestErrorEvent event){
    }
    @SuppressWarnings("unchecked")
    public void queryMeetingListSuccess(HashMap<String, Object> responseData) {
        if(responseData != null && responseData.size() > 0) {
            String queryStatus = (String)responseData.get("status");
            // A reply counts only if its status matches this fragment's status.
            if(!TextUtils.isEmpty(queryStatus) && status.equals(queryStatus)) {
                // The server's page replaces the local one; its current and total page numbers
                // drive the scroll listener.
                page = (Page)responseData.get("page");
                if(isDownPlush) {
                    // A refresh swaps in the reply's list object itself, so later appends go into
                    // that list.
                    meetingsList = (List<MpMeetings>) responseData.get("meetings");
                    mMeetingEndAdapter.setItem(meetingsList);
                } else if(isUpPlush) {
                    List<MpMeetings> tempMeetingsList  = (List<MpMeetings>) responseData.get("meetings");
                    // An empty next page shows "no more data", but the footer is still reset and
                    // the list kept.
                    if (tempMeetingsList.size()==0){
                        Toast.makeText(getActivity(), "暂无更多数据", Toast.LENGTH_LONG).show();
                    }
                    meetingsList.addAll(tempMeetingsList);
                    mMeetingEndAdapter.changeMoreStatus(MeetingNotEndAdapter.NO_LOAD_MORE);
                    mMeetingEndAdapter.setItem(meetingsList);
                }
                mMeetingEndAdapter.notifyDataSetChanged();
                // When visible, it shows child 0 if the list has items and child 1 if it is empty;
                // both branches produce that same result.
                if(isVisibleToUser) {
                    if(switcher.getDisplayedChild()==0) {
                        if(meetingsList!=null&&meetingsList.size()>0){
                            switcher.setDisplayedChild(0);
                        }else{
                            switcher.setDisplayedChild(1);
                        }
                    } else {
                        if(meetingsList!=null&&meetingsList.size()==0){
                            switcher.setDisplayedChild(1);
                        }else{
                            switcher.setDisplayedChild(0);
                        }
                    }
                }
            }
        }
    }

    public void queryMeetingListFail(RequestErrorEvent event) {
        if(isVisibleToUser) {
            if(event != null && event.exception != null && (event.exception instanceof NoConnectionError)){
                event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
            if (TextUtils.isEmpty(event.errMsg)) {
                event.errMsg = getString(R.string.no_network_tip);
            }
            Toast.makeText(getContext(), event.errMsg, Toast.LENGTH_SHORT).show();
        }
        // Undoes the offset step from the scroll listener so the next scroll retries the same
        // page: begin 11 with length 10 returns to 1.
        if(isUpPlush) {
            if(page != null) {
                page.setBegin(page.getBegin() - page.getLength());
            }
            if(mMeetingEndAdapter != null) {
                mMeetingEndAdapter.changeMoreStatus(MeetingNotEndAdapter.NO_LOAD_MORE);
            }
            isUpPlush = false;
        }
    }

    private void queryMeetingList() {
        // Always restarts from a new first page (begin 1, length requestPageLength, count
        // requested).
        page = null;
        if(page == null) {
            page = new Page();
            page.setLength(requestPageLength);
            page.setCount(true);
            page.setBegin(1);
        }
        isDownPlush = true;
        isUpPlush = false;
        queryMeetingList(page);
    }

    private void queryMeetingList(Page mPage) {
        if (!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext()) && isVisibleToUser){
            Toast.makeText(VPClient.getInstance().getApplicationContext(),VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork),Toast.LENGTH_SHORT).show();
        }
        // Sends the status filter, the current user and the page; the reply reaches
        // queryMeetingListSuccess or queryMeetingListFail.
        VPClient.sendRequest(583, new Object[]{"status", status, "userId", VPClient.getUserId(), "page", mPage});
    }

    /**结束下拉刷新状态*/
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if( swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };
}
