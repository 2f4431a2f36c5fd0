/*
 * Tracks read receipts for one-to-one conversations. updateConversionIds records conversations
 * whose last message stamp advanced. onReceiveMessage then asks the server, through a REST call,
 * for the highest read message id in each recorded conversation. At most one request is in flight,
 * and triggers that arrive meanwhile fold into one follow-up. Results are written as read stamps
 * on the matching conversation history rows and saved, and the parsed list is posted to the main
 * thread and offered to registered listeners, any of which can stop the broadcast.
 */
package com.dorlaria.chat.manager;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadMsgManager {
    /**
     * These two flags serialise requests. The first is true while a query runs. The second records
     * that one or more triggers arrived meanwhile, so exactly one extra query follows.
     */
    protected boolean isRequestingUnMessage = false;
    protected boolean hasNextRequest = false;
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile ReadMsgManager readMsgManager;
    /**
     * Holds the last parsed server result. The response handler sets it, and runnable reads and
     * clears it on the main thread.
     */
    protected List<MaxMsgIdsBean> maxMsgIdsBeanList;

    public static ReadMsgManager getInstance() {
        if (readMsgManager == null) {
            synchronized (ReadMsgManager.class) {
                if(readMsgManager == null) {
                    readMsgManager = new ReadMsgManager();
                }
            }
        }
        return readMsgManager;
    }



    /**
     * Conversation ids sent with each query, added by updateConversionIds without duplicates. An
     * empty list makes a query finish at once with no network call.
     */
    protected List<Long> conversationIds = new ArrayList<>();

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reads the field when it runs, not when it was posted, and then clears it.
     */
    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            brocastReadMsg(maxMsgIdsBeanList);
            maxMsgIdsBeanList = null;
        }
    };


    private List<ReadMsgListener> readMsgListeners = new ArrayList<>();

    /**
     * Listeners are compared by identity, so the same object is added only once.
     */
    public void registerReadMsgListener(ReadMsgListener roomSortListener) {
        if (!msgRefreshListenerRegisted(roomSortListener))
            readMsgListeners.add(roomSortListener);
    }

    private boolean msgRefreshListenerRegisted(Object roomSortListener) {
        for (ReadMsgListener msgRefreshListener : readMsgListeners) {
            if (msgRefreshListener == roomSortListener) {
                return true;
            }
        }
        return false;
    }

    public void unregisterReadMsgListener(ReadMsgListener roomSortListener) {
        for (int i = 0; i < readMsgListeners.size(); i++) {
            ReadMsgListener listener = readMsgListeners.get(i);
            if (listener == roomSortListener) {
                readMsgListeners.remove(i);
                return;
            }
        }
    }

    public void onReceiveMessage () {
        if(VPClient.getInstance().getCurrentUser() == null) {
            return;
        }
        // Example: three messages that arrive during one query lead to just one follow-up query
        // once that query finishes.
        if (!isRequestingUnMessage) {
            isRequestingUnMessage = true;
            queryReadSingleMsgFlag();
            hasNextRequest = false;
        }else {
            hasNextRequest = true;
        }
    }

    /**
     * Reached from the handled response and error paths. It releases the in-flight flag and starts
     * a pending follow-up.
     */
    private void queryFinish(){
        isRequestingUnMessage = false;
        checkNextRequset();
    }

    private void checkNextRequset (){
        if (hasNextRequest) {
            isRequestingUnMessage = true;
            queryReadSingleMsgFlag();
            hasNextRequest = false;
        }
    }

    private void queryReadSingleMsgFlag() {
        if(null == conversationIds ||  conversationIds.size() == 0){
            queryFinish();
            return;
        }
        String url = UrlConstants.MP_HOST+"com.dorlaria.msg.svr.queryReadSingleMsgFlag.biz.ext";

        // The ids are serialised by Gson and parsed back as a JSONArray, so the body carries them
        // as a JSON array of numbers.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        JSONObject json = null;
        try{
            json = new JSONObject();
            json.put("conversationIds",new JSONArray(gson.toJson(conversationIds)));
            json.put("userId", VPClient.getUserId());
            json.put("clientType", "MOBILE");
            json.put("moduleType", "SINGLE");
            RequestUtils.rest(url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // An absent or JSON-null maxMsgIds field means there is nothing to apply.
                    if(!response.has("maxMsgIds") || response.isNull("maxMsgIds")){
                        queryFinish();
                        return;
                    }
                    try {
                        if(response.get("maxMsgIds") != null){
                            String bean = response.getString("maxMsgIds");
                            if (bean != null && bean.length()>0) {
                                // The field is set before applying because toUpdateMsgRead posts
                                // runnable, which broadcasts this field.
                                maxMsgIdsBeanList = gson.fromJson(bean.toString(), new TypeToken<List<MaxMsgIdsBean>>() {}.getType());
                                toUpdateMsgRead(maxMsgIdsBeanList);
                            }
                            queryFinish();
                        }else {
                            queryFinish();
                        }
                    } catch (JSONException e) {
                        queryFinish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queryFinish();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            queryFinish();
        }
    }

    /**
     * 更新消息会话编号
     * @param conversation
     */
    public void updateConversionIds(long conversation, long maxMsgId){
        List<MpConversationHis> conversationHisList = VPIMClient.getInstance().
                getConversationManager().getAllConversationHisList();
        if (null == conversationHisList || conversationHisList.size() == 0){
            return;
        }
        for (MpConversationHis conversationHis : conversationHisList) {
            // Only SINGLE conversations match, and only when the new id is greater than the stored
            // lastMsgStamp. An equal or lower id leaves both the row and conversationIds
            // unchanged. The first match ends the scan.
            if(conversationHis.moduleType.equalsIgnoreCase("SINGLE")){
                long id = conversationHis.contactId;
                long conversatoinId = conversation;
                if(id == conversatoinId && conversationHis.lastMsgStamp < maxMsgId){
                    conversationHis.lastMsgStamp = maxMsgId;
                    if(!conversationIds.contains(conversation)){
                        conversationIds.add(conversation);
                    }
                    DBSyncHandler.push(8,conversationHis);
                    return;
                }
            }

        }
    }

    /**
     * 存储已读消息
     *
     * @param maxMsgIdsBeanList
     */
    public void toUpdateMsgRead(List<MaxMsgIdsBean> maxMsgIdsBeanList) {
        if(maxMsgIdsBeanList == null || maxMsgIdsBeanList.size() == 0){
            return;
        }
        // Matched beans are removed from a copy, so the caller's list, which is also the one
        // broadcast, stays whole.
        final List<MaxMsgIdsBean> copyList = new ArrayList<>();
        copyList.addAll(maxMsgIdsBeanList);
        handler.post(runnable);
        List<MpConversationHis> conversationHisList = VPIMClient.getInstance().
                getConversationManager().getAllConversationHisList();
        if (conversationHisList != null && conversationHisList.size() != 0) {
            for (int m = 0; m < conversationHisList.size(); m++) {
                // A bean is removed once it matches, and i steps back to stay on the next element.
                // This way each bean is applied at most once, to the first matching row.
                for (int i = 0; i < copyList.size(); i++) {
                    if (copyList.get(i).getConversation() == conversationHisList.get(m).contactId) {
                        conversationHisList.get(m).readMsgStamp = copyList.get(i).getMaxMsgId();
                        copyList.remove(i);
                        i--;
                    }
                }
            }
            // The whole history list is saved, including rows that were not changed.
            DbOperationUtils.saveListData2DataBase(conversationHisList);
        }
    }

    /**
     * 广播以读消息
     *
     * @param maxMsgIdsBeanList
     */
    public void brocastReadMsg(List<MaxMsgIdsBean> maxMsgIdsBeanList) {
        if (maxMsgIdsBeanList == null || maxMsgIdsBeanList.size() == 0) {
            return;
        }
        if (readMsgListeners != null && readMsgListeners.size() > 0) {
            for (int i = 0; i < readMsgListeners.size(); i++) {
                for (int m = 0; m < maxMsgIdsBeanList.size(); m++) {
                    // A listener returning true ends the whole broadcast: the remaining beans and
                    // all later listeners are skipped.
                    if (readMsgListeners.get(i).onReadMsgListener(maxMsgIdsBeanList.get(m))) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * 拉去已读消息的bean
     */
    public class MaxMsgIdsBean {
        /**
         * Gson fills these fields by name from each element of maxMsgIds. The conversation value
         * is matched against a history row's contactId.
         */
        private long maxMsgId;
        private long conversation;

        public long getMaxMsgId() {
            return maxMsgId;
        }

        public void setMaxMsgId(long maxMsgId) {
            this.maxMsgId = maxMsgId;
        }

        public long getConversation() {
            return conversation;
        }

        public void setConversation(long conversation) {
            this.conversation = conversation;
        }
    }

    /**
     * When driven by runnable, it is called on the main thread for each listener and bean, in
     * registration order.
     */
    public interface ReadMsgListener {
        /**
         *
         * @param maxMsgIdsBean
         * @return 返回true停止广播
         */
        public boolean onReadMsgListener(MaxMsgIdsBean maxMsgIdsBean);
    }
}
