/*
 * Drives the share screen under Robolectric after a login. The first test shares a link to a
 * contact picked in the organisation picker, then checks the message stored at the backend, the
 * toast and that the screen closes. The second passes no share data and checks only the toast and
 * the closing.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.ShareActivity;
import com.dorlaria.beans.ShareBean;
import com.dorlaria.utils.ShareManager;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

/**
 * Sharing to a contact. Nothing in the app calls ShareManager yet (its isShowShare() is false),
 * so after the login the test starts the share screen as ShareManager.toShareActivity does, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends AppTestBase {

    @Test
    public void aLinkIsSharedToAColleagueAsAWebMessage() throws Exception {
        Activity main = AppRun.logIn(backend);
        // The title (first argument) is checked on screen, and the third argument later comes back
        // as the message's link.
        new ShareManager().toShareActivity(main, new ShareBean("季度总结", "三季度的数字",
                "http://server.example:5288/h5/notice/detail.html?id=7", ""));
        // The cast fails the test if the main screen started anything other than the share screen.
        ShareActivity share = (ShareActivity) AppRun.next(main);
        assertEquals("季度总结", ((TextView) share.findViewById(com.dorlaria.R.id.tv_share_title)).getText().toString());

        AppRun.click(share, com.dorlaria.R.id.btn_share_contact);
        // Element 0 of the returned array is the picker activity; the whole array is passed back
        // so its result reaches the share screen.
        Object[] opened = PluginPagesJobsTest.openForResult(share);
        PluginPagesJobsTest.pickInOrg((Activity) opened[0], "市场部", "李四");
        PluginPagesJobsTest.returnResult(share, opened);

        // A one-element array lets the lambda store the found message, since it can only capture
        // effectively final locals.
        final JsonObject[] sent = new JsonObject[1];
        AppRun.waitFor("the message at the server", () -> {
            // The store is read while holding the backend's monitor.
            synchronized (backend) {
                sent[0] = backend.getStore().find("messages", "msgType", "WEB");
            }
            return sent[0] != null;
        });
        // 1001 is the logged-in account and 1002 the contact picked above.
        assertEquals(1001, Store.num(sent[0], "fromId"));
        assertEquals(1002, Store.num(sent[0], "toId"));
        // messageContent is itself a JSON string; the first entry of its responseContent array
        // carries the title and link.
        JSONObject entry = new JSONObject(Store.str(sent[0], "messageContent")).getJSONArray("responseContent").getJSONObject(0);
        assertEquals("季度总结", entry.getString("title"));
        assertEquals("http://server.example:5288/h5/notice/detail.html?id=7", entry.getString("link"));
        assertEquals(share.getString(com.dorlaria.R.string.share_sent, "李四"), AppRun.lastToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void withNothingToShareTheScreenSaysSoAndCloses() throws Exception {
        Activity main = AppRun.logIn(backend);
        // A null bean is the "nothing to share" case.
        new ShareManager().toShareActivity(main, null);
        Activity share = AppRun.next(main);
        assertEquals(share.getString(com.dorlaria.R.string.share_nothing), AppRun.lastToast());
        assertTrue(share.isFinishing());
    }
}
