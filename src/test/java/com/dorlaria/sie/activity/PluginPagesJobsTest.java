/*
 * Drives the H5 screen's CommPlugin and MeetingPlugin actions as a page would, through
 * AppRun.callPlugin. The tests check both the answers in the PluginResult list and the screens the
 * actions start. openForResult finds and opens a screen started for a result and returns it
 * together with its starting intent. pickInOrg ticks a person in the contact picker's organisation
 * tree. returnResult sends the picker's result back through a Parcel round trip, so only data that
 * survives parcelling reaches the plugin. Meeting tests write into the backend's store, and
 * dropMeetings resets it after each test while holding the backend's monitor.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.appshop.H5Activity;
import com.dorlaria.contact.activity.SelectContactGroupActivity;
import com.dorlaria.meeting.activity.MeetingCallActivity;
import com.dorlaria.meeting.activity.MeetingVideoActivity;
import com.dorlaria.request.UrlConstants;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/**
 * The H5 apps' CommPlugin (server addresses, the group and colleague pickers) and MeetingPlugin
 * (details, start, enter), from the launcher. As in WorkJobsTest the test does the page's part: it calls an
 * action through the H5 screen's Cordova plugin manager and reads what its CallbackContext gets. A picker's result
 * goes back to the page as Android carries it between screens (through a Parcel).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginPagesJobsTest extends AppTestBase {

    /**
     * Keeps only meeting 1, which the detail and password tests read, and clears every member
     * entry. Meetings booked by pageStartsAMeetingWithAColleague therefore do not carry into later
     * tests.
     */
    @After
    public void dropMeetings() {
        // The store is changed only while holding the backend's monitor, as the store reads below
        // also do.
        synchronized (backend) {
            backend.getStore().list("meetings").removeIf(m -> Store.num(m, "meetingId") != 1);
            backend.getStore().list("meetingMembers").clear();
        }
    }



    /** The screen {@code from} started for a result, opened, with the intent that started it. */
    static Object[] openForResult(Activity from) throws Exception {
        // A one-element array lets the waiting lambda hand the found intent back out.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppRun.waitFor("a screen for a result", () -> {
            // Drains entries whose request code is negative; for such a code Android expects no
            // result. Only an entry with a code of zero or more is taken as the screen to open.
            do {
                started[0] = Shadows.shadowOf(from).getNextStartedActivityForResult();
            } while (started[0] != null && started[0].requestCode < 0);
            // A drained queue gives null, and the wait then polls again.
            return started[0] != null;
        });
        // Index 0 is the opened screen and index 1 the intent that started it; returnResult needs
        // both.
        return new Object[]{AppRun.open(started[0].intent), started[0].intent};
    }

    /** The finished screen's result goes back to {@code to}, parcelled as between two screens of a device. */
    static void returnResult(Activity to, Object[] opened) {
        Activity screen = (Activity) opened[0];
        assertTrue(screen.isFinishing());
        // The result intent is dereferenced below, so the screen must have set one before
        // finishing.
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        Parcel parcel = Parcel.obtain();
        // The page then gets a copy rebuilt from the written data, as it would across two screens
        // of a device. This means extras must be parcelable, and object identity is not kept.
        result.writeToParcel(parcel, 0);
        // Rewinds to the start before reading back; otherwise createFromParcel would begin at the
        // end of the written data.
        parcel.setDataPosition(0);
        Intent carried = Intent.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool once the copy exists; it is not used again.
        parcel.recycle();
        // opened[1] is the original request intent, which lets the shadow match the result to the
        // pending request.
        Shadows.shadowOf(to).receiveResult((Intent) opened[1], Shadows.shadowOf(screen).getResultCode(), carried);
    }

    /** In the contact picker: its org page, the organisation, the department, and ticks the person; done. */
    static void pickInOrg(Activity picker, String dept, String name) throws Exception {
        LinearLayout tabs = (LinearLayout) picker.findViewById(R.id.ll_select_tabs);
        // Fails with the picker's class name if it has no tab bar, which the later steps rely on.
        assertTrue("a contact picker: " + picker.getClass().getSimpleName(), tabs != null);
        // Clicks every tab whose text equals the organisational-structure string and leaves the
        // others alone.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i) instanceof TextView && picker.getString(R.string.organizational_structure)
                    .equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
        final ListView[] found = new ListView[1];
        // The org fragment is looked up by class name. Its view exists only once the tab switch
        // has been processed, so this is polled.
        AppRun.waitFor("the org page", () -> {
            for (Fragment f : ((FragmentActivity) picker).getSupportFragmentManager().getFragments()) {
                // Null entries are skipped because the support fragment list can contain nulls.
                if (f != null && f.getClass().getSimpleName().contains("OrgFragment") && f.getView() != null) {
                    found[0] = (ListView) f.getView().findViewById(R.id.scan_tree_list);
                }
            }
            return found[0] != null;
        });
        ListView tree = found[0];
        // Each tree level loads asynchronously, so every click waits for the next level's rows to
        // appear.
        AppRun.waitFor("the user's organisation", () -> ContactJobsTest.rowNames(tree).contains("多拉利亚科技有限公司"));
        ContactJobsTest.clickRow(tree, "多拉利亚科技有限公司");
        AppRun.waitFor("the departments", () -> ContactJobsTest.rowNames(tree).contains(dept));
        ContactJobsTest.clickRow(tree, dept);
        AppRun.waitFor(name, () -> ContactJobsTest.rowNames(tree).contains(name));
        // Builds the row at the name's index straight from the adapter and clicks its checkbox,
        // which ticks that person.
        tree.getAdapter().getView(ContactJobsTest.rowNames(tree).indexOf(name), null, tree)
                .findViewById(R.id.checkbox_select).performClick();
        // Done finishes the picker with the ticked person as its result.
        AppRun.click(picker, R.id.btn_select_done);
    }

    // CommPlugin.

    @Test
    public void pageGetsTheServerAddresses() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // envserver maps a key to a configured address: APP gives MP_HOST, file gives
        // MP_UPLOAD_URL, and an unknown key such as mail gives the plain text error rather than an
        // error status.
        assertEquals(UrlConstants.MP_HOST, AppRun.callPlugin(h5, "CommPlugin", "envserver", "[\"APP\"]").get(0).getStrMessage());
        assertEquals(UrlConstants.MP_UPLOAD_URL, AppRun.callPlugin(h5, "CommPlugin", "envserver", "[\"file\"]").get(0).getStrMessage());
        assertEquals("error", AppRun.callPlugin(h5, "CommPlugin", "envserver", "[\"mail\"]").get(0).getStrMessage());
    }

    @Test
    public void pagePicksAGroupOfTheUser() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // A pageName of GroupPicker starts the group picker for a result.
        List<PluginResult> results = AppRun.callPlugin(h5, "CommPlugin", "openPage", "[{\"pageName\":\"GroupPicker\"}]");
        Object[] opened = openForResult(h5);
        SelectContactGroupActivity picker = (SelectContactGroupActivity) opened[0];
        ExpandableListView list = (ExpandableListView) picker.findViewById(com.dorlaria.R.id.elv_select_group);
        // The first group header is the company group chats section.
        assertEquals(picker.getString(R.string.company_group_chat), list.getExpandableListAdapter().getGroup(0));
        // The child row is built straight from the adapter, without expanding the list.
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("研发交流群", ((TextView) row.findViewById(R.id.tv_child_name)).getText().toString());
        row.findViewById(R.id.checkbox_select).performClick();
        AppRun.click(picker, com.dorlaria.R.id.btn_select_group_done);
        returnResult(h5, opened);

        // The answer is a JSON array with one object per ticked group, carrying the group's id as
        // primaryId and its name as text.
        JSONArray groups = new JSONArray(results.get(0).getMessage());
        assertEquals(1, groups.length());
        assertEquals(101, groups.getJSONObject(0).getLong("primaryId"));
        assertEquals("研发交流群", groups.getJSONObject(0).getString("text"));
    }

    @Test
    public void groupPickerAsksForAGroupBeforeItAnswers() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        List<PluginResult> results = AppRun.callPlugin(h5, "CommPlugin", "openPage", "[{\"pageName\":\"GroupPicker\"}]");
        Activity picker = (Activity) openForResult(h5)[0];
        // With nothing ticked, Done shows a toast, keeps the picker open and sends nothing, so the
        // page's callback is still waiting.
        AppRun.click(picker, com.dorlaria.R.id.btn_select_group_done);
        assertEquals(picker.getString(com.dorlaria.R.string.select_group_none), AppRun.lastToast());
        assertTrue(!picker.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void pagePicksAColleagueFromTheOrg() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // A pageName of EmpPicker starts the contact picker instead.
        List<PluginResult> results = AppRun.callPlugin(h5, "CommPlugin", "openPage", "[{\"pageName\":\"EmpPicker\"}]");
        Object[] opened = openForResult(h5);
        pickInOrg((Activity) opened[0], "市场部", "李四");
        returnResult(h5, opened);

        // A picked person has both a userId and a separate primaryId, and they differ: 1002 and 2
        // here.
        JSONObject picked = new JSONArray(results.get(0).getMessage()).getJSONObject(0);
        assertEquals("李四", picked.getString("text"));
        assertEquals(1002, picked.getLong("userId"));
        assertEquals(2, picked.getLong("primaryId"));
    }

    // MeetingPlugin.

    @Test
    public void pageOpensAMeetingsDetails() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // intoDetail starts the details screen, which loads the meeting asynchronously.
        AppRun.callPlugin(h5, "MeetingPlugin", "intoDetail", "[{\"meetingId\":1}]");
        Activity details = AppRun.next(h5);
        AppRun.waitFor("the details", () -> "季度总结会".equals(
                ((TextView) details.findViewById(R.id.meeting_detail_title_first)).getText().toString()));
        assertEquals("301会议室", ((TextView) details.findViewById(R.id.meeting_detail_address)).getText().toString());

        // a meeting the user is not in: the server's message, and no details screen
        AppRun.callPlugin(h5, "MeetingPlugin", "intoDetail", "[{\"meetingId\":999}]");
        // For a meeting the user is not in, a screen still opens, then finishes itself after
        // showing the server's message.
        Activity refused = AppRun.next(h5);
        AppRun.waitFor("the refusal", refused::isFinishing);
        assertEquals("会议不存在或你不是参会人", AppRun.lastToast());
    }

    @Test
    public void pageStartsAMeetingWithAColleague() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        // sendMeeting starts the booking screen.
        AppRun.callPlugin(h5, "MeetingPlugin", "sendMeeting", "[]");
        Activity booking = AppRun.next(h5);
        // no member yet: the screen opens the contact picker by itself
        Object[] opened = openForResult(booking);
        pickInOrg((Activity) opened[0], "市场部", "李四");
        returnResult(booking, opened);
        // Typed after the picker has returned, once the member is already in place.
        AppRun.type(booking, R.id.meeting_group_title, "临时碰头");
        AppRun.click(booking, R.id.call_group_meeting_tv);
        // The call button asks for confirmation, and the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Going ahead finishes the booking screen and starts the call screen.
        AppRun.waitFor("the call screen", () -> booking.isFinishing());
        assertEquals(MeetingCallActivity.class.getName(),
                Shadows.shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
        JsonObject meeting;
        synchronized (backend) {
            // The new meeting is found by its subject, read under the backend's monitor.
            meeting = backend.getStore().find("meetings", "meetingSubject", "临时碰头");
        }
        // A meeting started this way is stored with the remark REALTIME and is owned by the
        // logged-in user, 1001.
        assertEquals("REALTIME", Store.str(meeting, "meetingRemark"));
        assertEquals(1001, Store.num(meeting, "meetingOwner"));
    }

    @Test
    public void pageEntersAMeetingWithItsPassword() throws Exception {
        H5Activity h5 = AppRun.openH5App("公告");
        AppRun.callPlugin(h5, "MeetingPlugin", "intoMeeting", "[{\"meetingId\":1}]");
        // The first call has no pwd and the second an empty one.
        AppRun.callPlugin(h5, "MeetingPlugin", "intoMeeting", "[{\"meetingId\":1,\"pwd\":\"\"}]");
        // getNextStartedActivity takes the first started intent, so null shows that neither call
        // started a screen.
        assertNull(Shadows.shadowOf(h5).getNextStartedActivity());

        // The right password starts the video screen with the meeting's id and its owner's name as
        // extras.
        AppRun.callPlugin(h5, "MeetingPlugin", "intoMeeting", "[{\"meetingId\":1,\"pwd\":\"8866\"}]");
        Intent video = Shadows.shadowOf(h5).getNextStartedActivity();
        assertEquals(MeetingVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1L, video.getLongExtra("meetingId", 0));
        assertEquals("张三", video.getStringExtra("ownerName"));
    }
}
