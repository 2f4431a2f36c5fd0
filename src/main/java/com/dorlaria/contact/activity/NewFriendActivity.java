/*
 * Shows the signed-in user's incoming friend and join-organisation requests from a local ORMLite
 * table, fetches newer ones from the server, and lets the user accept or reject each one. onCreate
 * builds the views first, then initData loads the stored rows through getNewFriendRequestByToken
 * and sends request 66, adding the newest stored REQUEST_DATE as lastSyncTime when rows exist. The
 * reply callbacks registered in registerRequestHandler save fetched rows and reload the list, or
 * apply an accept or reject result. Tapping a status view stores the row in the request field, and
 * the later accept or reject reply reads that field to update memory, the table and the list.
 * searchToken decides whether the list is redrawn from data or queried again with the active
 * filter.
 */
package com.dorlaria.contact.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpNewFriendRequest;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.adapter.NewFriendAdapter;
import com.dorlaria.contact.event.ContactEvent;
import com.dorlaria.contact.utils.CommUtil;
import com.dorlaria.contact.widget.PublicSearch;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.StringUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewFriendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private static final String TAG = "NewFriendActivity";
    /**
     * Any message delivered to this handler only stops the pull-to-refresh spinner.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            closeRefreshing();
        };
    };
    
    private ListView listview;
    private NewFriendAdapter adapter;
    /**
     * Full unfiltered list shown when no search is active; reloads replace it with a new list
     * object rather than filling it again.
     */
    private List<MpNewFriendRequest> data = new ArrayList<MpNewFriendRequest>();
    private ImageView imgNoData;
    private SwipeRefreshLayout swipeRefreshLayout;
    
    private Dao<MpNewFriendRequest,Integer> dao;
    /**
     * Row whose dialog was opened last; it is set in onClick and read when the accept or reject
     * reply arrives, so the reply is applied to the most recently tapped row.
     */
    private MpNewFriendRequest request ;
    /**
     * Epoch milliseconds of the newest stored REQUEST_DATE; it stays 0 until getLastSyncTime
     * parses a date, and 0 makes queryNewFriedRequest ask for everything.
     */
    private long lastSyncTime;
    private long userId;
    private PublicSearch publicSearch;
    /**
     * Raw, unescaped search text; empty means no filter is active.
     */
    private String searchToken = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_new_friend);
        initUI();
        initData();
        // Posts a ContactEvent to EventBus subscribers and clears the saved new-friend flag as
        // soon as the screen opens.
        EventBus.getDefault().post(new ContactEvent(4675));
        CommUtil.saveNewFriendState(false);
    }

    /**
     * Depends on initUI having created the adapter; with a null adapter the branch below always
     * falls through to a full fetch.
     */
    private void initData() {
        userId = VPClient.getUserId();
        try {
            dao = VPClient.getDao(MpNewFriendRequest.class);
            if(dao!=null){
                data.clear();
                List<MpNewFriendRequest> list = getNewFriendRequestByToken("");
                data = list;
                if(data!=null && data.size()>0 && adapter!=null){
                    adapter.refreshData(data);
                    getLastSyncTime();
                    queryNewFriedRequest(lastSyncTime);
                }else{
                    // With no cached rows, the server is asked for all requests.
                    queryNewFriedRequest(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to get the DAO leaves the screen showing the empty-state image and no
            // mask.
            showNoData();
            hideMask();
        }
    }
    
    /**
     * 获取最后同步时间 
     */
    private void getLastSyncTime() {
        // Takes only the newest REQUEST_DATE addressed to the current user; getResults returns at
        // most one row because of "limit 0,1".
        try {
            dao = VPClient.getDao(MpNewFriendRequest.class);
            if(dao!=null){
                StringBuilder builder = new StringBuilder();
                builder.append("select REQUEST_DATE from MP_NEW_FRIEND_REQUEST where TARGET_USER_ID = ");
                builder.append(userId);
                builder.append(" order by REQUEST_DATE desc limit 0,1");
                GenericRawResults<String[]> rawResults = dao.queryRaw(builder.toString());
                List<String[]> list = rawResults.getResults();
                if(list!=null && list.size()==1){
                    String[] raw = list.get(0);
                    if(raw!=null && raw.length>0){
                        String requestDate = raw[0];
                        if(!TextUtils.isEmpty(requestDate)){
                            // The stored text must match this pattern exactly; any other form
                            // throws ParseException, which is caught and leaves lastSyncTime
                            // unchanged.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date date = sdf.parse(requestDate);
                                lastSyncTime = date.getTime();
                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * query NewFriends Request
     * 
     * @param lastSyncTime
     */
    private void queryNewFriedRequest(long lastSyncTime) {
        // A value of 0 or less omits the lastSyncTime key, so the server is asked for the full
        // list.
        if(lastSyncTime>0){
            VPClient.sendRequest(66,new Object[] {"userId", userId,"lastSyncTime",lastSyncTime});
        }else{
            VPClient.sendRequest(66,new Object[] {"userId", userId});
        }
    }

    /**
     * 查询好友请求回调方法
     */
    public void queryNewFriedRequestSuccess(HashMap<String, Object> map) {
        // Saves each non-null returned request with DAOUtils.saveEntity, then reloads the
        // unfiltered table, so the list shown afterwards ignores any active searchToken.
        try {
            if(map!=null && map.containsKey("reqs")){
                // Unchecked cast; elements of another type fail inside the loop and land in the
                // catch, which only stops the spinner.
                List<MpNewFriendRequest> list = (List<MpNewFriendRequest>) map.get("reqs");
                if(list!=null && list.size()>0){
                    for(MpNewFriendRequest request : list){
                        if(request == null){
                            continue;
                        }
                        DAOUtils.saveEntity(request, 8);
                    }
                }
            }
            
            data = getNewFriendRequestByToken("");
            closeRefreshing();
            if(data!=null && data.size()>0){
                hideNoData();
                adapter.refreshData(data);
            }else{
                showNoData();
            }
        } catch (Exception e) {
            closeRefreshing();
            e.printStackTrace();
        }
    }
    
    /**
     * Linear scan of data that matches on requestId alone.
     */
    private boolean isExist(MpNewFriendRequest request) {
        if(data!=null && data.size()>0){
            for(MpNewFriendRequest req : data){
                if(req.requestId == request.requestId){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also hides the mask, so any failure path that ends here also clears a pending progress
     * overlay.
     */
    private void showNoData() {
        hideMask();
        if(listview!=null){
            listview.setVisibility(View.GONE);
        }
        if(imgNoData!=null){
            imgNoData.setVisibility(View.VISIBLE);
        }
    }
    
    protected void hideNoData() {
        if(listview!=null){
            listview.setVisibility(View.VISIBLE);
        }
        if(imgNoData!=null){
            imgNoData.setVisibility(View.GONE);
        }
    }

    /**
     * A failed fetch only stops the spinner and keeps whatever list is already shown.
     */
    public void queryNewFriedRequestFail(RequestErrorEvent event) {
        closeRefreshing();
    }
    
    private void initUI() {
        imgNoData = (ImageView) findViewById(R.id.img_no_data);
        listview = (ListView) findViewById(R.id.list_new_friend);
        adapter = new NewFriendAdapter(this, data);
        adapter.setOnClickListener(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        //下拉
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network connection the spinner is stopped at once and nothing is sent.
                if(!NetworkUtils.checkNet(NewFriendActivity.this)){
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Reuses the lastSyncTime read in initData; nothing else in this class recomputes
                // it after later syncs.
                queryNewFriedRequest(lastSyncTime);
            }
        });
        if(NetworkUtils.checkNet(this)){
            // Posted so that it runs after the layout is attached; the spinner then stays on until
            // a fetch callback calls closeRefreshing.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
        publicSearch = (PublicSearch)findViewById(R.id.public_search);
        publicSearch.setSearchTip(getString(R.string.name));
        publicSearch.setOnPubicSearchListener(new PublicSearch.OnPubicSearchListener() {
            
            @Override
            public void onSearch(String token) {
                CommUtil.hideSoftInputFromWindow(NewFriendActivity.this);
                // The keyboard is hidden first, and then the list is filtered by name.
                showUIAfterSearch(token);
            }
            
            @Override
            public void onClear() {
                // Clearing resets searchToken to empty, and the query then returns every stored
                // row.
                showUIAfterSearch("");
            }
        });
    }
    
    protected void showUIAfterSearch(String token) {
        searchToken = token;
        // Single quotes are doubled because the token is concatenated into a LIKE literal; for
        // example, a'b becomes a''b, while searchToken keeps the raw text so it can be escaped
        // once again later.
        String sqlToken = token.replaceAll("'", "''");
        List<MpNewFriendRequest> list = getNewFriendRequestByToken(sqlToken);
        if(list!=null && list.size()>0){
            hideNoData();
            adapter.refreshData(list);
        }else{
            showNoData();
        }
    }
    
    private void closeRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void createCenterTitle() {
        super.createCenterTitle(getString(R.string.new_friend));
    }
    
    @Override
    protected void registerRequestHandler() {
        // Each string names a public callback method of this class; these strings and the method
        // names must stay identical.
        requestCompleteListener.put(66, "queryNewFriedRequestSuccess");
        requestErrorListener.put(66, "queryNewFriedRequestFail");
        
        requestCompleteListener.put(62, "acceptAddFriendRequestSuccess");
        requestErrorListener.put(62, "acceptAddFriendRequestFail");
        
        requestCompleteListener.put(65, "rejectAddFriendRequestSuccess");
        requestErrorListener.put(65, "rejectAddFriendRequestFail");
        
        // Codes 1163 and 1164 are sent for rows whose requestType is not null and share the
        // callbacks of 62 and 65.
        requestCompleteListener.put(1163, "acceptAddFriendRequestSuccess");
        requestErrorListener.put(1163, "acceptAddFriendRequestFail");
        
        requestCompleteListener.put(1164, "rejectAddFriendRequestSuccess");
        requestErrorListener.put(1164, "rejectAddFriendRequestFail");
    }
    
    /**
     * 接受好友添加请求返回方法
     */
    public void acceptAddFriendRequestSuccess(HashMap<String, Object> map) {
        // Success requires errCode to equal "S", ignoring case; a missing key becomes the string
        // "null" through String.valueOf and takes the error branch.
        hideMask();
        if(map!=null && map.size()>0){
            String errCode = String.valueOf(map.get("errCode"));
            if(!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)){
                Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                // Marks the tapped row as "A" before the event is posted and before the friend's
                // base info is cached.
                changRequestStatus("A");
                EventBus.getDefault().post(new ContactEvent(4660));
                // The returned friend's avatar, nickname, id and user name are copied into the
                // user-info manager so other screens can show them.
                MpUsers friendInfo = (MpUsers) map.get("friendInfo");
                if(friendInfo!=null){
                    MpUserBaseIinfo userips = new MpUserBaseIinfo();
                    userips.avatar = friendInfo.avatar;
                    userips.nickName = friendInfo.nickName;
                    userips.userId = friendInfo.userId;
                    userips.userName = friendInfo.userName;
                    VPClient.getInstance().getUserInfoManager().updateUserBaseInfo(userips);
                }
            }else{
                // Uses the server's errMsg when it is present and non-empty; otherwise it falls
                // back to the generic add_fail text.
                String errMsg = map.get("errMsg") == null ? null : String.valueOf(map.get("errMsg"));
                if(!TextUtils.isEmpty(errMsg)){
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    

    private void changRequestStatus(String status) {
        // Does nothing until a row has been tapped, because request is only set in onClick.
        if(data!=null && data.size()>0 && request!=null){
            for(MpNewFriendRequest req : data){
                if(req.requestId == request.requestId){
                    req.requestStatus = status;
                    break;
                }
            }
            // Without a filter, the changed in-memory row is drawn straight from data.
            if(adapter!=null && TextUtils.isEmpty(searchToken)){
                adapter.refreshData(data);
            }
            
            if(dao!=null){
                try {
                    request.requestStatus = status;
                    // The table is updated before the filtered re-query below, so a filtered list
                    // reads the new status back from the table.
                    dao.updateRaw("update MP_NEW_FRIEND_REQUEST set REQUEST_STATUS = ? where REQUEST_ID = ?",
                            status, String.valueOf(request.requestId));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // With a filter active, the query runs again with the same raw token, so the visible
            // subset stays filtered and shows the new status.
            if(adapter!=null && !TextUtils.isEmpty(searchToken)){
                showUIAfterSearch(searchToken);
            }

        }
    }

    /**
     * 接受好友添加请求失败方法
     */
    public void acceptAddFriendRequestFail(RequestErrorEvent event) {
        hideMask();
        // Shows the event's errMsg when present, otherwise the generic add_fail text.
        Toast.makeText(this, TextUtils.isEmpty(event.errMsg) ? getString(R.string.add_fail) : event.errMsg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 接受好友请求
     * @param requestId
     * @param userId
     * @param requestType 
     */
    private void acceptNewFriendRequest(long requestId, long userId, String requestType) {
        // Only accepting shows the mask; both reply paths of accept and reject call hideMask.
        showMask();
        // A null requestType, as read from a NULL REQUEST_TYPE column, selects request 62; any
        // non-null type selects 1163.
        if(requestType==null){
            VPClient.sendRequest(62,new Object[] { "requestId", requestId,"userId",userId});
        }else{
            VPClient.sendRequest(1163,new Object[] { "requestId", requestId,"userId",userId});
        }
    }
    
    /**
     * 拒绝好友请求
     * @param requestId
     * @param userId
     * @param requestType 
     */
    private void rejectNewFriendRequest(long requestId, long userId, String requestType) {
        // Same choice as in accepting: 65 for a null requestType, 1164 otherwise, and no mask is
        // shown.
        if(requestType==null){
            VPClient.sendRequest(65,new Object[] { "requestId", requestId,"userId",userId});
        }else{
            VPClient.sendRequest(1164,new Object[] { "requestId", requestId,"userId",userId});
        }
    }
    
    /**
     * 拒绝好友添加请求返回方法
     */
    public void rejectAddFriendRequestSuccess(HashMap<String, Object> map) {
        hideMask();
        if(map!=null && map.size() >0){
            String errCode = String.valueOf(map.get("errCode"));
            if(!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)){
                Toast.makeText(this, getString(R.string.reject_success), Toast.LENGTH_SHORT).show();
                // Marks the tapped row as "R" in memory and in the table.
                changRequestStatus("R");
            }else{
                String errMsg = map.get("errMsg") == null ? null : String.valueOf(map.get("errMsg"));
                if(!TextUtils.isEmpty(errMsg)){
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, getString(R.string.reject_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * 拒绝好友添加请求失败方法
     */
    public void rejectAddFriendRequestFail(RequestErrorEvent event) {
        hideMask();
        Toast.makeText(this, TextUtils.isEmpty(event.errMsg) ? getString(R.string.reject_fail) : event.errMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.text_status:
            // The status view's tag must hold its row's MpNewFriendRequest; rows whose requestId
            // is 0 or less open no dialog.
            request = (MpNewFriendRequest) v.getTag();
            if(request!=null && request.requestId >0){
                showAddFriendRequestDialog(request, userId);
            }
            break;

        default:
            break;
        }
    }
    
    
    private void showAddFriendRequestDialog(final MpNewFriendRequest request,
            final long userId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //判断类型
        String type = request.requestType;
        // A null type or "ADDFRIEND" gets the add-friend message, and "JOINORG" gets the
        // organisation message filled from attribute2; any other type sets no message, so the
        // dialog shows only the two buttons.
        if(type!=null && !"ADDFRIEND".equalsIgnoreCase(request.requestType)){
            if("JOINORG".equalsIgnoreCase(request.requestType)){
                if(StringUtils.isNullOrEmpty(request.attribute2)){
                    builder.setMessage(String.format(getString(R.string.request_json_org),""));
                }else{
                    builder.setMessage(String.format(getString(R.string.request_json_org),request.attribute2));
                }
            }
        }else{
            String name = "";
            if(!TextUtils.isEmpty(request.requestUserName)){
                name = request.requestUserName;
            }
            builder.setMessage(getString(R.string.request_add_friend, name));
        }
        // The final parameter refers to the same object that onClick stored in the request field,
        // so the reply callbacks update the row that was accepted or rejected here.
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptNewFriendRequest(request.requestId, userId, request.requestType);
            }
        });
        builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectNewFriendRequest(request.requestId, userId,request.requestType);
            }
        });
        AlertDialog dialog = builder.create();
        // Cancelling, including by touching outside the dialog, closes it without sending
        // anything.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view,  int position,  long id) {
        MpNewFriendRequest request = (MpNewFriendRequest) parent.getItemAtPosition(position);
        // Rows of type "JOINORG", and rows whose REQUEST_USER_ID was empty and left at 0, do not
        // open a user detail screen.
        if(request!=null && request.requestUserId>0 && !"JOINORG".equalsIgnoreCase(request.requestType)){
            VPClient.getInstance().toUserDetailActivity(this, 
                    "targetUserId",request.requestUserId,
                    "name",request.requestUserName,
                    "avatar",request.requestUserAvatar);
        }
    }  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_friend, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.add_friend){            
            toActivity(AddNewFriendActivity.class, 0);
        }
        return super.onOptionsItemSelected(item);
    }
    
    private List<MpNewFriendRequest> getNewFriendRequestByToken(String token){
        // Always returns a list, never null; an SQLException is caught before rows are read, so
        // the list is then empty.
        List<MpNewFriendRequest> list = new ArrayList<MpNewFriendRequest>();
        try {
            dao = VPClient.getDao(MpNewFriendRequest.class);
            StringBuilder builder = new StringBuilder();
            // The token must already have its quotes doubled; an empty token selects every row,
            // newest REQUEST_DATE first.
            if(!TextUtils.isEmpty(token)){
                builder.append("select a.REQUEST_ID,a.REQUEST_STATUS,a.REQUEST_USER_AVATAR," +
                        "a.REQUEST_USER_NAME,a.REQUEST_REMARK,a.REQUEST_USER_ID,a.REQUEST_TYPE," +
                        "a.attribute1,a.attribute2 from MP_NEW_FRIEND_REQUEST a where a.REQUEST_USER_NAME like '%");
                builder.append(token).append("%' order by REQUEST_DATE desc");
            }else{
                builder.append("select a.REQUEST_ID,a.REQUEST_STATUS,a.REQUEST_USER_AVATAR," +
                        "a.REQUEST_USER_NAME,a.REQUEST_REMARK,a.REQUEST_USER_ID,a.REQUEST_TYPE," +
                        "a.attribute1,a.attribute2 from MP_NEW_FRIEND_REQUEST a order by REQUEST_DATE desc");
            }
            GenericRawResults<String[]> rawResults = dao.queryRaw(builder.toString());
            List<String[]> reqs = rawResults.getResults();
            if(reqs!=null && reqs.size()>0){
                for (String[] raw : reqs){
                    MpNewFriendRequest req = new MpNewFriendRequest();
                    // Columns are read by position, so the select list and the indexes 0 to 8 must
                    // stay in the same order; empty id columns leave their fields at the default.
                    if(!TextUtils.isEmpty(raw[0])){
                        req.requestId = Long.parseLong(raw[0]);
                    }
                    req.requestStatus = raw[1];
                    req.requestUserAvatar = raw[2];
                    req.requestUserName = raw[3];
                    req.requestRemark = raw[4];
                    if(!TextUtils.isEmpty(raw[5])){
                        req.requestUserId = Long.parseLong(raw[5]);
                    }
                    req.requestType = raw[6];
                    req.attribute1 = raw[7];
                    req.attribute2 = raw[8];
                    list.add(req);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean handlePushMsg(List<MpMsgHis> list) {
        return false;
    }
}
