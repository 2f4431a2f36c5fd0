/*
 * Drives the app through its contacts and group features and checks each outcome on the screens,
 * in the local database and in the backend's store. Each test logs the app in, taps through real
 * activities, and uses AppRun.Peer calls to act as the other users. Robolectric does not hand
 * activity results back by itself, so helpers such as pickColleagues and forward pass the result
 * to the caller with receiveResult. Every read or write of backend's store here holds the
 * backend's lock. Tests that add groups remove them again so the store goes back to the one group
 * 101 the later tests count on.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import android.support.v7.widget.RecyclerView;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.activity.OrgActivity;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;
import com.google.gson.JsonArray;
import com.dorlaria.contact.activity.UserDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.Store;

/**
 * Contacts and groups: the contacts tab, the org tree, profiles, friends and groups, from the app's start
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest extends AppTestBase {
    /**
     * User ids of the three accounts; they match the userId and targetUserId literals in the JSON
     * bodies below, such as "userId":1003 for wangwu.
     */
    private static final long ZHANGSAN = 1001L;
    private static final long LISI = 1002L;
    private static final long WANGWU = 1003L;

    /**
     * Runs before every test so no friendship or request carries over; tests that need friends add
     * them with befriend.
     */
    @Before
    public void noFriendsYet() {
        // The store is shared with the running server side, so the clearing happens under the
        // backend's lock like every other store access in this class.
        synchronized (backend) {
            backend.getStore().list("friends").clear();
            backend.getStore().list("friendRequests").clear();
        }
    }

    /** The org tree two levels down, a colleague found by name, his profile, a remark (10 characters at most). */
    @Test
    public void browseOrgTreeSearchColleagueOpenProfileAndSetRemark() throws Exception {
        // Friends are seeded in the store before the app logs in, so the first contacts load
        // already includes lisi.
        befriend(ZHANGSAN, LISI);
        Activity main = contactsTab();
        ListView contacts = (ListView) main.findViewById(R.id.list_contact);
        AppRun.waitFor("the friend in the contacts tab", () -> rowNames(contacts).contains("李四"));
        // Row 1 of the contacts list opens the org tree; contactsTab and the other tests also rely
        // on fixed row positions (0 new friends, 2 groups, 3 group chat).
        contacts.getChildAt(1).performClick();
        OrgActivity org = (OrgActivity) AppRun.next(main);
        ListView tree = (ListView) org.findViewById(R.id.scan_tree_list);
        AppRun.waitFor("the top departments", () -> rowNames(tree).contains("客户服务中心"));
        // Exactly three rows at the top level of the tree; a new or removed department there
        // changes this count.
        assertEquals(3, tree.getAdapter().getCount());
        clickRow(tree, "客户服务中心");
        AppRun.waitFor("the second level", () -> rowNames(tree).contains("华东客服部"));
        clickRow(tree, "华东客服部");
        AppRun.waitFor("the employee of the second level", () -> rowNames(tree).contains("王五"));

        EditText search = (EditText) org.findViewById(R.id.et_public_search);
        // setText alone does not search; the IME search action on the next line runs it, and the
        // result must shrink the tree to the one matching person.
        search.setText("李");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor("the colleague found", () -> rowNames(tree).equals(List.of("李四")));
        clickRow(tree, "李四");
        UserDetailActivity profile = (UserDetailActivity) AppRun.next(org);
        // The profile loads its organisation rows asynchronously, so both the organisation name
        // and the single ll_org_info child are waited for together.
        AppRun.waitFor("the profile's position", () -> text(profile, R.id.tv_org).equals("多拉利亚科技有限公司")
                && ((LinearLayout) profile.findViewById(R.id.ll_org_info)).getChildCount() == 1);
        assertEquals("13900000002", text(profile, R.id.tv_phone));
        // Because befriend ran, the friend button reads delete_friend rather than add_friend.
        AppRun.waitFor("the friend check", () -> text(profile, R.id.tv_friend).equals(profile.getString(R.string.delete_friend)));

        setRemark(profile, "老李");
        AppRun.waitFor("the remark shown", () -> text(profile, R.id.tv_remark_name).equals("老李"));
        assertEquals("老李", remarkAtServer(ZHANGSAN, LISI));

        // The remark is 12 characters and the app keeps the first 10. The last two characters are
        // dropped both on screen and in the server row read by remarkAtServer.
        setRemark(profile, "市场部的李四经理负责华东");
        AppRun.waitFor("the cut remark shown", () -> text(profile, R.id.tv_remark_name).equals("市场部的李四经理负责"));
        assertEquals("市场部的李四经理负责", remarkAtServer(ZHANGSAN, LISI));
    }


    /**
     * A friend request to an account found from new friends' add screen, through his profile (wangwu accepts
     * it in his app); one to the user that he accepts under new friends (lisi's); the contacts tab then lists both.
     */
    @Test
    public void sendAcceptAndRejectFriendRequests() throws Exception {
        Activity main = contactsTab();
        ListView contacts = (ListView) main.findViewById(R.id.list_contact);
        // Row 0 of the contacts list opens the new-friends screen; its options menu item
        // add_friend opens the account search.
        contacts.getChildAt(0).performClick();
        Activity newFriends = AppRun.next(main);
        org.robolectric.Shadows.shadowOf(newFriends).clickMenuItem(R.id.add_friend);
        Activity add = AppRun.next(newFriends);
        AppRun.type(add, R.id.et_add_friend_account, "wangwu");
        AppRun.click(add, R.id.btn_add_friend_search);
        ListView found = (ListView) add.findViewById(R.id.list_search_new_friend);
        AppRun.waitFor("the user of the account", () -> rowNames(found).equals(List.of("王五")));
        clickRow(found, "王五");
        UserDetailActivity profile = (UserDetailActivity) AppRun.next(add);
        // With the friend lists cleared by noFriendsYet, the profile offers add_friend, and
        // tapping it opens the validation screen for the request's remark.
        AppRun.waitFor("the friend check", () -> text(profile, R.id.tv_friend).equals(profile.getString(R.string.add_friend)));
        profile.findViewById(R.id.tv_friend).performClick();
        Activity validation = AppRun.next(profile);
        AppRun.type(validation, R.id.et_validation_remark, "我是张三");
        AppRun.click(validation, R.id.btn_validation_send);
        // The validation screen finishing is the sign that the send call returned; only then does
        // the store hold the request that wangwu queries below.
        AppRun.waitFor("the request sent", () -> validation.isFinishing());

        AppRun.Peer wangwu = AppRun.Peer.logIn("wangwu");
        // The first entry of reqs is taken, which is the only request because noFriendsYet cleared
        // the list.
        JsonObject request = wangwu.call("com.dorlaria.contact.svr.queryNewFriedRequest.biz.ext", "{\"userId\":1003}")
                .getAsJsonArray("reqs").get(0).getAsJsonObject();
        assertEquals("张三", request.get("requestUserName").getAsString());
        assertEquals("我是张三", request.get("requestRemark").getAsString());
        wangwu.call("com.dorlaria.contact.svr.acceptAddFriendRequest.biz.ext",
                "{\"userId\":1003,\"requestId\":" + request.get("requestId").getAsLong() + "}");

        AppRun.Peer.logIn("lisi").call("com.dorlaria.contact.svr.sendFriendRequest.biz.ext", "{\"targetUserId\":1001,\"remark\":\"我是李四\"}");
        // The open new-friends screen is finished and opened again from row 0 so its list is
        // loaded afresh and includes lisi's new request.
        newFriends.finish();
        contacts.getChildAt(0).performClick();
        Activity newFriends2 = AppRun.next(main);
        ListView requests = (ListView) newFriends2.findViewById(R.id.list_new_friend);
        AppRun.waitFor("lisi's request", () -> rowNames(requests).equals(List.of("李四")));
        answer(requests, "李四", true);
        AppRun.waitFor("accepted", () -> statusOf(requests, "李四").equals(newFriends2.getString(R.string.accepted)));
        // The order of the two friends in the contacts list is not fixed, so either order passes.
        AppRun.waitFor("both friends in the contacts tab", () -> rowNames(contacts).equals(List.of("王五", "李四"))
                || rowNames(contacts).equals(List.of("李四", "王五")));
        // Checked from lisi's side: "Y" means the server now links 1002 and 1001.
        assertEquals("Y", AppRun.Peer.logIn("lisi").call("com.dorlaria.contact.svr.isFriend.biz.ext", "{\"targetUserId\":1001}")
                .get("result").getAsString());
    }

    /** A request to the user, rejected under new friends: the two are no friends. */
    @Test
    public void rejectFriendRequest() throws Exception {
        Activity main = contactsTab();
        AppRun.Peer wangwu = AppRun.Peer.logIn("wangwu");
        // No remark is sent, so only the requester's name is shown on the row.
        wangwu.call("com.dorlaria.contact.svr.sendFriendRequest.biz.ext", "{\"targetUserId\":1001}");
        ((ListView) main.findViewById(R.id.list_contact)).getChildAt(0).performClick();
        Activity newFriends = AppRun.next(main);
        ListView requests = (ListView) newFriends.findViewById(R.id.list_new_friend);
        AppRun.waitFor("wangwu's request", () -> rowNames(requests).equals(List.of("王五")));
        // false picks the dialog's negative button, the refusal.
        answer(requests, "王五", false);
        AppRun.waitFor("rejected", () -> statusOf(requests, "王五").equals(newFriends.getString(R.string.refused)));
        // newRequest takes the lock again inside this block, which Java's reentrant monitors
        // allow.
        synchronized (backend) {
            // "R" is the stored status of a refused request, and isFriend below answers "N" for
            // the pair.
            assertEquals("R", Store.str(newRequest(WANGWU, ZHANGSAN), "requestStatus"));
        }
        assertEquals("N", wangwu.call("com.dorlaria.contact.svr.isFriend.biz.ext", "{\"targetUserId\":1001}")
                .get("result").getAsString());
    }

    /** A request accepted while the new friends are searched: the list still shows the search's hits only. */
    @Test
    public void acceptingWhileSearchingKeepsTheHits() throws Exception {
        Activity main = contactsTab();
        AppRun.Peer.logIn("lisi").call("com.dorlaria.contact.svr.sendFriendRequest.biz.ext", "{\"targetUserId\":1001,\"remark\":\"我是李四\"}");
        AppRun.Peer.logIn("wangwu").call("com.dorlaria.contact.svr.sendFriendRequest.biz.ext", "{\"targetUserId\":1001}");
        ((ListView) main.findViewById(R.id.list_contact)).getChildAt(0).performClick();
        Activity newFriends = AppRun.next(main);
        ListView requests = (ListView) newFriends.findViewById(R.id.list_new_friend);
        // Both requests must be shown before the search, so the narrowing to one row is caused by
        // the search and not by a partial load.
        AppRun.waitFor("both requests", () -> rowNames(requests).size() == 2);
        EditText search = (EditText) newFriends.findViewById(R.id.et_public_search);
        search.setText("李");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor("the request found", () -> rowNames(requests).equals(List.of("李四")));
        answer(requests, "李四", true);
        AppRun.waitFor("accepted", () -> statusOf(requests, "李四").equals(newFriends.getString(R.string.accepted)));
        // Accepting reloads the row state, yet the list must not fall back to the full list of two
        // requests.
        assertEquals(List.of("李四"), rowNames(requests));
    }

    /** A friend deleted from his profile goes from the contacts tab and from the server. */
    @Test
    public void deleteFriend() throws Exception {
        befriend(ZHANGSAN, LISI);
        Activity main = contactsTab();
        ListView contacts = (ListView) main.findViewById(R.id.list_contact);
        AppRun.waitFor("the friend in the contacts tab", () -> rowNames(contacts).equals(List.of("李四")));
        clickRow(contacts, "李四");
        UserDetailActivity profile = (UserDetailActivity) AppRun.next(main);
        AppRun.waitFor("the friend check", () -> text(profile, R.id.tv_friend).equals(profile.getString(R.string.delete_friend)));
        // Tapping delete_friend shows a confirmation dialog; its positive button runs the
        // deletion.
        profile.findViewById(R.id.tv_friend).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("deleted", () -> text(profile, R.id.tv_friend).equals(profile.getString(R.string.add_friend)));
        assertEquals(profile.getString(R.string.delete_contact_success), AppRun.lastToast());
        // The contacts tab updates on its own after the deletion, with no reopening of the screen.
        AppRun.waitFor("the contacts tab without him", () -> rowNames(contacts).isEmpty());
        synchronized (backend) {
            // Empty here means both rows befriend inserted, one for each direction, were removed.
            assertTrue(backend.getStore().list("friends").isEmpty());
        }
    }

    /**
     * The members' side: lisi's app makes a group of zhangsan and wangwu and writes in it; when zhangsan's
     * app starts, the group sync (225) brings the group, and the messages tab shows it by name.
     */
    @Test
    public void membersSeeNewGroupByName() throws Exception {
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        // lisi creates a group of three users, naming himself as userId 1002 and as the first
        // member; the reply's group object carries the new groupId.
        JsonObject group = lisi.call("com.dorlaria.chat.svr.createGroupWithUsers.biz.ext",
                "{\"users\":[{\"userId\":1002},{\"userId\":1001},{\"userId\":1003}],\"depts\":[],\"groupType\":\"PERSONAL\","
                        + "\"groupName\":\"李四、张三、王五\",\"userId\":1002,\"orgId\":1}").getAsJsonObject("group");
        long groupId = group.get("groupId").getAsLong();
        synchronized (backend) {
            assertEquals(3, backend.getStore().filter("groupMembers", "groupId", groupId).size());
        }
        // zhangsan's app logs in only after the group exists, so the group has to come from the
        // sync at start and not from a live event.
        Activity main = AppRun.logIn(backend);
        lisi.send("GROUP", groupId, "新群开张");
        AppRun.deliverPushes(backend);
        ListView list = (ListView) main.findViewById(R.id.lv_conversation);
        // getView with a null convertView builds each row fresh, so every conversation is checked,
        // not only those laid out on screen.
        AppRun.waitFor("the group's conversation by name", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if ("李四、张三、王五".equals(((TextView) row.findViewById(R.id.tv_conversation_name)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        // The group's name must also be kept in the local database, not only shown in the list.
        assertEquals("李四、张三、王五", com.dorlaria.chat.util.DbOperationUtils.getGroupsByGroupId(groupId).groupName);
        synchronized (backend) {
            // Keeps only group 101 and its members in the store, so later tests that count groups
            // see exactly one.
            backend.getStore().list("groups").removeIf(g -> Store.num(g, "groupId") != 101);
            backend.getStore().list("groupMembers").removeIf(m -> Store.num(m, "groupId") != 101);
        }
    }

    /**
     * The maker's side: "start a group chat" picks colleagues in the org tree; one is too few (the code's
     * rule), two make an ORG group with its members, and its chat opens; the groups list shows it, with its QR code.
     */
    @Test
    public void createGroupFromPickedColleagues() throws Exception {
        Activity main = contactsTab();
        ListView contacts = (ListView) main.findViewById(R.id.list_contact);
        // With a single pick the picker still finishes; the refusal shows up as a toast once the
        // result reaches main inside pickColleagues.
        Activity picker = pickColleagues(main, contacts, "李四");
        AppRun.waitFor("the rule's message", () -> main.getString(R.string.chat_info_select_contact_error).equals(AppRun.lastToast()));
        synchronized (backend) {
            // Still one group, the 101 that the other tests keep, so the single pick created
            // nothing.
            assertEquals(1, backend.getStore().list("groups").size());
        }
        // Two picks plus the user make three members, which is enough for the group to be created
        // and its chat to open.
        picker = pickColleagues(main, contacts, "李四", "王五");
        Activity chat = AppRun.next(main);
        assertEquals("GroupChatActivity", chat.getClass().getSimpleName());
        // 0 is the default when the chat's intent lacks the id extra, and the wait below then
        // never ends.
        long groupId = chat.getIntent().getLongExtra("id", 0);
        AppRun.waitFor("the group stored", () -> com.dorlaria.chat.util.DbOperationUtils.getGroupsByGroupId(groupId) != null);
        // Row 2 of the contacts list opens the groups list, which must show the new group beside
        // the existing 研发交流群.
        contacts.getChildAt(2).performClick();
        Activity groups = AppRun.next(main);
        ListView groupList = (ListView) groups.findViewById(R.id.list_contact);
        assertTrue(rowNames(groupList).containsAll(List.of("研发交流群", "张三、李四、王五")));
        // The row is built through the adapter at the group's index so that its QR button can be
        // tapped even when it is off screen.
        View row = groupList.getAdapter().getView(rowNames(groupList).indexOf("张三、李四、王五"), null, groupList);
        row.findViewById(R.id.tv_group_qr).performClick();
        Activity qr = AppRun.next(groups);
        assertEquals("张三、李四、王五", text(qr, R.id.tv_qr_name));
        // A non-null drawable shows that the QR image was made for the group.
        assertTrue(((android.widget.ImageView) qr.findViewById(R.id.img_qr_code)).getDrawable() != null);
        synchronized (backend) {
            JsonObject group = backend.getStore().find("groups", "groupId", groupId);
            assertEquals("张三、李四、王五", Store.str(group, "groupName"));
            assertEquals("ORG", Store.str(group, "groupType"));
            assertEquals(3, backend.getStore().filter("groupMembers", "groupId", groupId).size());
            // Removes the group and its members so the store is back to the single group 101.
            backend.getStore().list("groups").remove(group);
            backend.getStore().list("groupMembers").removeIf(m -> Store.num(m, "groupId") == groupId);
        }
    }

    /** Opens the picker from the contacts tab, ticks the people (found in their departments) and answers. */
    private static Activity pickColleagues(Activity main, ListView contacts, String... names) throws Exception {
        // Row 3 of the contacts list starts the picker for a result. The peeked intent leaves the
        // start in the queue for AppRun.next, and is kept for receiveResult at the end.
        contacts.getChildAt(3).performClick();
        Intent started = org.robolectric.Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity picker = AppRun.next(main);
        ListView tree = (ListView) picker.findViewById(R.id.scan_tree_list);
        // The tree opens at the user's organisation, which must be tapped once to show its top
        // departments.
        AppRun.waitFor("the user's organisation", () -> rowNames(tree).contains("多拉利亚科技有限公司"));
        clickRow(tree, "多拉利亚科技有限公司");
        AppRun.waitFor("the top departments", () -> rowNames(tree).contains("客户服务中心"));
        for (String name : names) {
            // Each name has a known department path: 李四 sits under 市场部, and any other name sits
            // under 客户服务中心 then 华东客服部. A name placed elsewhere would make the wait for it time
            // out.
            String[] path = "李四".equals(name) ? new String[]{"市场部"} : new String[]{"客户服务中心", "华东客服部"};
            for (String dept : path) {
                clickRow(tree, dept);
                // Entering a department replaces the rows, so the department's own name leaving
                // the list marks the step as done.
                AppRun.waitFor("the department " + dept, () -> !rowNames(tree).contains(dept));
            }
            AppRun.waitFor(name, () -> rowNames(tree).contains(name));
            View row = tree.getAdapter().getView(rowNames(tree).indexOf(name), null, tree);
            row.findViewById(R.id.checkbox_select).performClick();
            ((LinearLayout) picker.findViewById(R.id.scan_tree_columns)).getChildAt(0).performClick();
            AppRun.waitFor("the top again", () -> rowNames(tree).contains("客户服务中心"));
        }
        AppRun.click(picker, R.id.btn_select_done);
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(picker);
        assertTrue(picker.isFinishing());
        // Passes the picker's result code and intent to main under the original intent, as the
        // system would when the picker closes.
        org.robolectric.Shadows.shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        return picker;
    }



    /**
     * A message of a chat, forwarded from its long-press menu (ForwardActivity: a search of the contacts and
     * groups on this device) to a contact and to a group; the contact and the group's member pull it.
     */
    @Test
    public void forwardMessageToContactAndGroup() throws Exception {
        befriend(ZHANGSAN, WANGWU);
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        Activity main = AppRun.logIn(backend);
        lisi.send("SINGLE", ZHANGSAN, "周五下午团建");
        AppRun.deliverPushes(backend);
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");
        // One stored contact, wangwu, shows the contacts sync ran before the forwarding screen
        // searches this device's data.
        AppRun.waitFor("the contacts stored", () -> DAOUtils.queryForAll(MpContactsV.class).size() == 1);

        forward(chat, "王", "王五");
        forward(chat, "研发", "研发交流群");
        // Counts the store's messages from zhangsan with this text: one to wangwu and one to the
        // group.
        AppRun.waitFor("both sent", () -> sentBy(ZHANGSAN, "周五下午团建").size() == 2);
        JsonArray single = AppRun.Peer.logIn("wangwu").call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":1003}")
                .getAsJsonArray("singleMsg");
        // The last entry of singleMsg is taken as the newest message, the one forwarded to wangwu.
        JsonObject toWangwu = single.get(single.size() - 1).getAsJsonObject();
        assertEquals("周五下午团建", toWangwu.get("messageContent").getAsString());
        assertEquals(ZHANGSAN, toWangwu.get("fromId").getAsLong());
        // lisi belongs to group 101, so his group sync returns the forwarded group message,
        // checked by groupId below.
        JsonArray group = lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":1002}").getAsJsonArray("groupMsg");
        JsonObject toGroup = group.get(group.size() - 1).getAsJsonObject();
        assertEquals("周五下午团建", toGroup.get("messageContent").getAsString());
        assertEquals(101L, toGroup.get("groupId").getAsLong());
        assertEquals(ZHANGSAN, toGroup.get("fromId").getAsLong());
    }

    /** A group the user is no longer in (status not A) is refused from the recent chats, and the screen stays. */
    @Test
    public void forwardToLeftGroupIsRefused() throws Exception {
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        Activity main = AppRun.logIn(backend);
        // The group message puts group 101 in the local database and among the recent chats; the
        // single message opens the chat with lisi.
        lisi.send("GROUP", 101L, "群里的通知");
        lisi.send("SINGLE", ZHANGSAN, "看群消息");
        AppRun.deliverPushes(backend);
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");
        AppRun.waitFor("the group stored", () -> com.dorlaria.chat.util.DbOperationUtils.getGroupsByGroupId(101L) != null);
        MpGroups left = com.dorlaria.chat.util.DbOperationUtils.getGroupsByGroupId(101L);
        // Any groupStatus other than A means the user is no longer in the group; only the local
        // row changes, the server still lists him.
        left.groupStatus = "I";
        VPClient.getDao(MpGroups.class).update(left);

        Activity forward = openForward(chat);
        AppRun.waitFor("the group among the recent chats", () -> shownText(forward, "研发交流群") != null);
        // The group is tapped straight from the recent chats, with no search.
        clickRow(shownText(forward, "研发交流群"));
        assertEquals(forward.getString(R.string.no_group_merber), AppRun.lastToast());
        // The refusal leaves the forwarding screen open so another receiver can be picked.
        assertTrue(!forward.isFinishing());
    }

    /**
     * A contact card, picked as the chat toolbar's card app asks (SelectContactManager.sendCard: the user and
     * his contacts, one at most), sent to the peer, who pulls the card.
     */
    @Test
    public void sendContactCard() throws Exception {
        befriend(ZHANGSAN, WANGWU);
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        Activity main = AppRun.logIn(backend);
        lisi.send("SINGLE", ZHANGSAN, "把王五的名片给我");
        AppRun.deliverPushes(backend);
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");
        AppRun.waitFor("the contacts stored", () -> DAOUtils.queryForAll(MpContactsV.class).size() == 1);

        AppRun.tapToolbarApp(chat, "名片");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(chat).peekNextStartedActivityForResult();
        // 3001 is the request code the card app starts the picker with.
        assertEquals(3001, started.requestCode);
        Activity picker = AppRun.next(chat);
        LinearLayout tabs = (LinearLayout) picker.findViewById(R.id.ll_select_tabs);
        assertEquals("联系人", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        // The contacts tab lists the user himself first and then his one contact.
        AppRun.waitFor("the user and his contact", () -> rowNames((ListView) picker.findViewById(R.id.scan_tree_list))
                .equals(List.of("张三", "王五")));
        ListView list = (ListView) picker.findViewById(R.id.scan_tree_list);
        tick(list, "张三");
        tick(list, "王五");
        AppRun.click(picker, R.id.btn_select_done);
        // Two picks exceed the limit of one, so done shows the limit message formatted with 1 and
        // keeps the picker open.
        assertEquals(picker.getString(R.string.select_contact_limit, 1), AppRun.lastToast());
        // A second tick on the same row removes it from the selection, leaving only 王五 in the
        // selected bar.
        tick(list, "张三");
        LinearLayout bar = (LinearLayout) picker.findViewById(R.id.ll_selected_items);
        assertEquals(1, bar.getChildCount());
        assertEquals("王五", ((TextView) bar.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        AppRun.click(picker, R.id.btn_select_done);
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(chat).receiveResult(started.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());

        // The card must be both stored as CARD and marked NORMAL, the sent state, before the peer
        // pulls it.
        AppRun.waitFor("the card sent", () -> "CARD".equals(ChatJobsTest.lastMsg(chat).msgType) && "NORMAL".equals(ChatJobsTest.lastMsg(chat).sendState));
        JsonArray pulled = lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":1002}").getAsJsonArray("singleMsg");
        JsonObject got = pulled.get(pulled.size() - 1).getAsJsonObject();
        assertEquals("CARD", got.get("msgType").getAsString());
        // The card is carried as a JSON string inside messageContent and is parsed to read the
        // contact's id and name.
        JsonObject content = com.google.gson.JsonParser.parseString(got.get("messageContent").getAsString()).getAsJsonObject();
        assertEquals(WANGWU, content.get("contactId").getAsLong());
        assertEquals("王五", content.get("contactName").getAsString());
    }

    // --- steps

    /** Long-presses the chat's last row, taps "forward" and opens the forwarding screen. */
    private static Activity openForward(ChatActivity chat) throws Exception {
        // The last message's row is built and bound through the adapter directly, so the long
        // press reaches it whether or not the list has laid it out.
        RecyclerView rows = (RecyclerView) chat.findViewById(R.id.rv_chat_msg);
        RecyclerView.Adapter adapter = rows.getAdapter();
        int last = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(last));
        adapter.bindViewHolder(holder, last);
        holder.itemView.findViewById(R.id.text_chat_item_content).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the long-press menu must be the forward entry before it is tapped.
        assertEquals(chat.getString(R.string.msg_item_forward), menu.getListView().getAdapter().getItem(1).toString());
        Shadows.shadowOf(menu).clickOnItem(1); // copy, forward, delete
        // The forwarding screen must be started for a result under REQUEST_FORWARD, since forward
        // passes the result back by that route.
        assertEquals(ChatActivity.REQUEST_FORWARD, Shadows.shadowOf(chat).peekNextStartedActivityForResult().requestCode);
        return AppRun.next(chat);
    }

    /** Forwards the chat's last message to the receiver found by the key in the forwarding screen's search. */
    private static void forward(ChatActivity chat, String key, String receiver) throws Exception {
        Activity forward = openForward(chat);
        // Takes the intent the chat started, to hand the forwarding screen's result back under it.
        Intent started = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        AppRun.type(forward, R.id.et_search, key);
        ((EditText) forward.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search runs asynchronously, so the wait lasts until the receiver's text is shown.
        AppRun.waitFor("the receiver found", () -> shownText(forward, receiver) != null);
        clickRow(shownText(forward, receiver));
        // Picking a receiver closes the forwarding screen; the chat then gets its result and sends
        // the message.
        assertTrue(forward.isFinishing());
        Shadows.shadowOf(chat).receiveResult(started, Shadows.shadowOf(forward).getResultCode(),
                Shadows.shadowOf(forward).getResultIntent());
    }

    /** The shown text view of the screen with that text. */
    private static TextView shownText(Activity activity, String text) {
        // findViewsWithText matches by containment and ignores case, so the loop keeps only a
        // shown TextView whose text is exactly the one asked for. It returns null when none
        // matches, which the waits treat as not yet.
        List<View> found = new ArrayList<>();
        // The double cast is needed because the method takes an ArrayList while found is declared
        // as a List; the object itself is an ArrayList.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text,
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Taps the row (R.id.ll_item) that holds the text. */
    private static void clickRow(View text) {
        View row = text;
        // Climbs through the parents until the ll_item row; the text must sit inside such a row,
        // as the loop has no other stop.
        while (row.getId() != R.id.ll_item) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static void tick(ListView list, String name) {
        // Builds the row through the adapter at the name's index and taps its checkbox; each tap
        // toggles the pick.
        View row = list.getAdapter().getView(rowNames(list).indexOf(name), null, list);
        row.findViewById(R.id.checkbox_select).performClick();
    }

    private List<JsonObject> sentBy(long fromId, String content) {
        List<JsonObject> sent = new ArrayList<>();
        synchronized (backend) {
            // Filters the store's messages by sender, then keeps those whose text is equal to the
            // content.
            for (JsonObject msg : backend.getStore().filter("messages", "fromId", fromId)) {
                if (content.equals(Store.str(msg, "messageContent"))) {
                    sent.add(msg);
                }
            }
        }
        return sent;
    }

    private JsonObject newRequest(long from, long to) {
        synchronized (backend) {
            // Returns the first request to the target whose requester is from, or null when there
            // is none.
            for (JsonObject req : backend.getStore().filter("friendRequests", "targetUserId", to)) {
                if (Store.num(req, "requestUserId") == from) {
                    return req;
                }
            }
        }
        return null;
    }

    private static String statusOf(ListView list, String name) {
        // The row's text_status view shows the request's state (accepted or refused after an
        // answer) and is also the button that opens the answer dialog.
        View row = list.getAdapter().getView(rowNames(list).indexOf(name), null, list);
        return ((TextView) row.findViewById(R.id.text_status)).getText().toString();
    }

    /** Taps the row's status button and answers the dialog. */
    private static void answer(ListView list, String name, boolean accept) {
        View row = list.getAdapter().getView(rowNames(list).indexOf(name), null, list);
        row.findViewById(R.id.text_status).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // accept picks the dialog's positive button and otherwise the negative one, which the
        // tests check as the accepted and refused states.
        dialog.getButton(accept ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private Activity contactsTab() throws Exception {
        Activity main = AppRun.logIn(backend);
        ((LinearLayout) main.findViewById(R.id.main_tab_bar)).getChildAt(1).performClick();
        AppRun.waitFor("the contacts tab", () -> main.findViewById(R.id.list_contact) != null);
        return main;
    }

    private static void setRemark(UserDetailActivity profile, String remark) throws Exception {
        profile.findViewById(R.id.ll_add_remark).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The remark dialog must be open before its input is filled; its right button confirms,
        // and the app then saves the remark to the server.
        assertTrue(dialog.isShowing());
        EditText input = (EditText) dialog.findViewById(R.id.et_common_dialog_input);
        input.setText(remark);
        dialog.findViewById(R.id.btn_common_dialog_right).performClick();
    }

    private void befriend(long a, long b) {
        synchronized (backend) {
            Store store = backend.getStore();
            // Inserts one row for each direction, for example befriend(1001, 1002) gives {userId
            // 1001, friendId 1002} and {userId 1002, friendId 1001}.
            for (long[] pair : new long[][]{{a, b}, {b, a}}) {
                JsonObject row = new JsonObject();
                row.addProperty("userId", pair[0]);
                row.addProperty("friendId", pair[1]);
                store.insert("friends", "contactId", row);
            }
        }
    }

    private String remarkAtServer(long owner, long friend) {
        synchronized (backend) {
            // Reads the remark from the owner's row for that friend, or null when the two are not
            // friends.
            for (JsonObject row : backend.getStore().filter("friends", "userId", owner)) {
                if (Store.num(row, "friendId") == friend) {
                    return Store.str(row, "remarkName");
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names that the list's rows show (R.id.text_name of each adapter row; headers left out). */
    static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // A missing adapter gives an empty list instead of an exception, so waits can poll before
        // the list is set up.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.text_name);
            // Rows without a text_name view, such as headers, are left out of the names.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static void clickRow(ListView list, String name) {
        // The name's index from rowNames, turned into a list position by adding the header count.
        // For example, index 2 with one header is position 3, and with the first visible position
        // at 0 the tap goes to child 3.
        int position = rowNames(list).indexOf(name);
        assertTrue("no row " + name, position >= 0);
        position += list.getHeaderViewsCount();
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        // Taps the child on screen when there is one, and otherwise a row freshly built by the
        // adapter; the position also serves as the item id.
        list.performItemClick(shown != null ? shown : list.getAdapter().getView(position, null, list), position, position);
    }
}
