/*
 * Caches gift definitions in the local database. queryGiftList sends request 521 for the current
 * user. The reply arrives on the default EventBus as a RequestCompleteEvent, which
 * handleGiftResponse matches by the same code and saves. After that, queryGiftById can read a gift
 * back. The instance must have been constructed, and so subscribed, before the reply is posted.
 */
package com.dorlaria.chat.manager;

import com.tencent.mm.sdk.platformtools.Log;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGifts;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.lmgift.LmGiftConstants;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.utils.CheckUtils;
import com.dorlaria.utils.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GiftCacheManager {
    public static final String TAG = "GiftCacheManager";

    public GiftCacheManager(){
        if (! EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    public MpGifts queryGiftById(long giftId){
        List<MpGifts> gifts = DAOUtils.queryDataSimple(MpGifts.class, "GIFT_ID", giftId);
        // Returns the first row whose GIFT_ID matches, or null when the query result fails the
        // list check.
        if (CheckUtils.checkIfListValid(gifts)){
            return gifts.get(0);
        }
        return null;
    }

    public void queryGiftList(){
        Log.i(TAG, "queryGift");
        VPClient.sendRequest(521,
                "fromUserId", VPClient.getUserId(), "toUserId", 0, "groupId", 0);
    }

    public long getLastUpdateTime(){
        // Returns 0 when no update time was ever stored.
        return SharedPreferencesUtils.getLong(LmGiftConstants.GIFT_LAST_UPDATE_TIME, 0l);
    }

    @Subscribe
    public void handleGiftResponse(Object data) {
        // The Object parameter makes this subscriber receive every posted event, so the type and
        // request code select the gift reply. Under EventBus's default posting mode, it runs on
        // the posting thread, which the log line reports.
        if (data instanceof RequestCompleteEvent) {
            RequestCompleteEvent resData = (RequestCompleteEvent) data;
            if (resData.what == 521) {
                HashMap<String, Object> response = (HashMap<String, Object>) resData.response;
                List<MpGifts> mpGifts = (List<MpGifts>) response.get("gifts");
                Log.i(TAG, "Thread.currentThread().getName():"+Thread.currentThread().getName());
                DbOperationUtils.saveListData2DataBase(mpGifts);
            }
        }
    }

}
