/*
 * Robolectric tests that drive the app's meeting screens from the work tab's meeting list and then
 * check both what the screens show and what the backend's store holds. Each test seeds or books
 * meetings, opens screens through the AppRun helpers, and reads store rows while holding the lock
 * on the shared static backend. Screens opened for a result are taken from the shadow activity's
 * queue, driven, and their result handed back through ForResult.returnTo. After each test,
 * dropMeetings removes every meeting except meetingId 1 and clears all member and file rows, so
 * the next test starts from that one seeded meeting.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.meeting.activity.MeetingEndBaseFragment;
import com.dorlaria.meeting.activity.MeetingNotBeginBaseFragment;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/** The work tab's "我的会议": booking, details and edits, leave, files and cancelling, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingListJobsTest extends AppTestBase {

    // ---- steps

    private RecyclerView apps;

    /** The work tab's "我的会议" (logging in the first time). */
    private FragmentActivity openList() throws Exception {
        // JUnit makes a new instance for each test method, so apps is null at each test's first
        // call. Later calls in the same test reuse the work tab's list and only tap the entry
        // again.
        if (apps == null) {
            apps = AppRun.workTab();
        }
        AppRun.tapApp(apps, "我的会议");
        // The result is cast to FragmentActivity because tab() reads the screen's support
        // fragments.
        return (FragmentActivity) AppRun.next((Activity) apps.getContext());
    }

    /** Drops what the tests booked: the seeded meeting stays. */
    @After
    public void dropMeetings() {
        // Store access here always holds the backend's lock, the same lock every other store read
        // and write in this class takes.
        synchronized (backend) {
            // Only the meeting with id 1 survives; member and file rows are cleared outright,
            // including any that belong to meeting 1.
            backend.getStore().list("meetings").removeIf(m -> Store.num(m, "meetingId") != 1);
            backend.getStore().list("meetingMembers").clear();
            backend.getStore().list("meetingFiles").clear();
        }
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within 200 ms of shadow time, so work posted by
        // a click, such as a dialog or popup, is in place before the next step looks for it.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** The started screen that waits for a result, with the intent it was started by. */
    private static final class ForResult {
        /**
         * The screen itself, already created from the intent, whose result code and data are read
         * from its shadow.
         */
        final Activity screen;
        /**
         * The intent kept to match the result to the request code the caller started it with.
         */
        final Intent intent;

        ForResult(Activity screen, Intent intent) {
            this.screen = screen;
            this.intent = intent;
        }

        /** Hands the screen's result back to {@code from}, as Android does when it finishes. */
        void returnTo(Activity from) {
            ShadowActivity shadow = Shadows.shadowOf(screen);
            // The result is read only from a finished screen; otherwise the assertion fails and
            // names the screen's class.
            assertTrue(screen.getClass().getSimpleName() + " finished", screen.isFinishing());
            // Delivers the code and data to from's onActivityResult under the request that started
            // this intent.
            Shadows.shadowOf(from).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity from) throws Exception {
        // A one-slot array, because the lambda can capture only effectively final locals but must
        // hand back what it found.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppRun.waitFor("a screen for a result", () -> {
            do {
                // Each poll takes entries off the shadow's queue. Entries with a negative request
                // code are skipped, so only requests that expect a result come back.
                started[0] = Shadows.shadowOf(from).getNextStartedActivityForResult();
            } while (started[0] != null && started[0].requestCode < 0);
            return started[0] != null;
        });
        return started[0];
    }

    private static ForResult openForResult(Activity from) throws Exception {
        ShadowActivity.IntentForResult started = startedForResult(from);
        // AppRun.open builds the started screen from the captured intent. The intent is kept so
        // returnTo can route the result.
        return new ForResult(AppRun.open(started.intent), started.intent);
    }

    /** In the contact picker that {@code from} opened: ticks the people (found in their departments), done. */
    static void pickContacts(Activity from, String... names) throws Exception {
        ForResult picker = openForResult(from);
        LinearLayout tabs = (LinearLayout) picker.screen.findViewById(R.id.ll_select_tabs);
        // Switches the picker to the organisational-structure tab, found by its visible label.
        findText(tabs, picker.screen.getString(R.string.organizational_structure)).performClick();
        final ListView[] found = new ListView[1];
        AppRun.waitFor("the org page", () -> {
            // Polls the picker's fragments until the org fragment has a view, then takes its tree
            // list.
            for (Fragment f : ((FragmentActivity) picker.screen).getSupportFragmentManager().getFragments()) {
                if (f instanceof com.dorlaria.contact.fragment.TagOrgFragment && f.getView() != null) {
                    found[0] = (ListView) f.getView().findViewById(R.id.scan_tree_list);
                }
            }
            return found[0] != null;
        });
        ListView tree = found[0];
        // The organisation's row must load before it can be opened, and its departments must
        // appear before any name is looked up.
        AppRun.waitFor("the user's organisation", () -> ContactJobsTest.rowNames(tree).contains("多拉利亚科技有限公司"));
        ContactJobsTest.clickRow(tree, "多拉利亚科技有限公司");
        AppRun.waitFor("the top departments", () -> ContactJobsTest.rowNames(tree).contains("客户服务中心"));
        for (String name : names) {
            // The department path depends on the name. 李四 sits under 市场部; any other name takes two
            // steps, 客户服务中心 then 华东客服部. So 王五 costs two clicks and two waits.
            String[] path = "李四".equals(name) ? new String[]{"市场部"} : new String[]{"客户服务中心", "华东客服部"};
            for (String dept : path) {
                ContactJobsTest.clickRow(tree, dept);
                // A department has been entered once its own name is gone from the rows.
                AppRun.waitFor("the department " + dept, () -> !ContactJobsTest.rowNames(tree).contains(dept));
            }
            AppRun.waitFor(name, () -> ContactJobsTest.rowNames(tree).contains(name));
            // Builds the row for that index from the adapter instead of using an on-screen child,
            // then ticks its checkbox.
            View row = tree.getAdapter().getView(ContactJobsTest.rowNames(tree).indexOf(name), null, tree);
            row.findViewById(R.id.checkbox_select).performClick();
            ((LinearLayout) picker.screen.findViewById(R.id.scan_tree_columns)).getChildAt(0).performClick();
            AppRun.waitFor("the top again", () -> ContactJobsTest.rowNames(tree).contains("客户服务中心"));
        }
        // Done closes the picker, and its result then goes back to from, which reads the ticked
        // people.
        AppRun.click(picker.screen, R.id.btn_select_done);
        picker.returnTo(from);
    }

    private static AlertDialog latestAlert() {
        // The alert most recently shown anywhere in the app, not only one owned by a given screen.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm() {
        // Taps the positive button, then lets posted work run so the confirmed action has started.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void chooseInList(int position) {
        AlertDialog list = latestAlert();
        // Clicks the entry without a view, passing position as both the position and the id.
        list.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Collects the NumberPickers depth-first in layout order. pickTomorrowAt relies on that order
     * being month, day, hour, minute.
     */
    private static List<NumberPicker> wheels(View root) {
        List<NumberPicker> found = new ArrayList<>();
        if (root instanceof NumberPicker) {
            found.add((NumberPicker) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(wheels(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text. It returns null when
     * nothing matches, so callers that click the result fail at once on a missing label.
     */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the list page of that tab (0 进行中, 1 未开始, 2 已结束, 3 已取消), once it shows {@code rows}. */
    private static RecyclerView tab(FragmentActivity list, int index, int rows) throws Exception {
        // index picks the header to click, the fragment class and the states argument together.
        // For example, index 3 clicks leave_meeting_tv and waits for an end-type fragment whose
        // states is CANCEL. Only index 1 uses the not-begun fragment, with PENDING.
        int[] titles = {R.id.not_begin_tv, R.id.meeting_ing_tv, R.id.end_meeting_tv, R.id.leave_meeting_tv};
        list.findViewById(titles[index]).performClick();
        Class<?> page = index == 1 ? MeetingNotBeginBaseFragment.class : MeetingEndBaseFragment.class;
        String status = new String[]{"MEETING", "PENDING", "COMPLETE", "CANCEL"}[index];
        final RecyclerView[] found = new RecyclerView[1];
        AppRun.waitFor(status + " rows", () -> {
            for (Fragment f : list.getSupportFragmentManager().getFragments()) {
                // Several fragments of the same class can be live, so the states argument tells
                // the pages apart.
                if (f != null && page.isInstance(f) && status.equals(f.getArguments().getString("states"))
                        && f.getView() != null) {
                    found[0] = (RecyclerView) f.getView().findViewById(R.id.recycler_view);
                }
            }
            // rows is a minimum count of laid-out children, and a footer row also counts toward
            // it.
            return found[0] != null && found[0].getChildCount() >= rows;
        });
        return found[0];
    }

    private static String rowTitle(RecyclerView rows, int position, int id) {
        // Reads a laid-out child, not an adapter item, and throws if that child lacks the view id,
        // as a footer does.
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** A meeting of {@code owner} tomorrow at 10:00 for an hour in room 12, with these members, as 581 stores it. */
    private static JsonObject seedMeeting(long owner, String subject, long... members) {
        // Tomorrow at 10:00:00.000 local time, with seconds and milliseconds zeroed so stored
        // times compare exactly.
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.DAY_OF_MONTH, 1);
        begin.set(Calendar.HOUR_OF_DAY, 10);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        JsonObject meeting = new JsonObject();
        meeting.addProperty("meetingSubject", subject);
        meeting.addProperty("meetingOwner", owner);
        // Only 1001 maps to 张三; any other owner is named 李四.
        meeting.addProperty("ownerName", owner == 1001 ? "张三" : "李四");
        meeting.addProperty("createdBy", owner);
        meeting.addProperty("creationDate", Store.now());
        meeting.addProperty("roomId", 12);
        meeting.addProperty("meetingAddress", "502会议室");
        meeting.addProperty("beginDate", begin.getTimeInMillis());
        // End is begin plus 3,600,000 ms, one hour, matching the duration of 60 minutes below.
        meeting.addProperty("endDate", begin.getTimeInMillis() + 3600000L);
        meeting.addProperty("duration", 60);
        meeting.addProperty("meetingRemark", "APPOINTMENT");
        meeting.addProperty("memo", "带上材料");
        meeting.addProperty("meetingStatus", "PENDING");
        // Insert and member rows go in under one lock, so the app never reads a meeting without
        // its members.
        synchronized (backend) {
            backend.getStore().insert("meetings", "meetingId", meeting);
            // The id is read back from the object after insert, which fills in meetingId.
            long id = Store.num(meeting, "meetingId");
            // For example, id 2 gives sourceMeetingId "910002".
            meeting.addProperty("sourceMeetingId", String.valueOf(910000 + id));
            // The owner is stored as accepted, and every other member as only notified.
            addMember(id, owner, "ACCEPT");
            for (long m : members) {
                addMember(id, m, "NOTIFY");
            }
        }
        return meeting;
    }

    /**
     * Takes no lock itself, so its caller must hold the backend's lock, as seedMeeting does.
     */
    private static void addMember(long meetingId, long userId, String status) {
        JsonObject m = new JsonObject();
        m.addProperty("meetingId", meetingId);
        m.addProperty("memberSourceId", userId);
        m.addProperty("memberType", "USER");
        // 1001 is 张三, 1002 is 李四, and any other id is 王五.
        m.addProperty("memberName", userId == 1001 ? "张三" : userId == 1002 ? "李四" : "王五");
        m.addProperty("acceptStatus", status);
        m.addProperty("OL", "N");
        backend.getStore().insert("meetingMembers", "memberId", m);
    }

    private static List<Long> memberIds(long meetingId) {
        List<Long> ids = new ArrayList<>();
        synchronized (backend) {
            for (JsonObject m : backend.getStore().filter("meetingMembers", "meetingId", meetingId)) {
                ids.add(Store.num(m, "memberSourceId"));
            }
        }
        // Sorted ascending in natural order, so tests can compare against fixed lists such as
        // [1001, 1002, 1003].
        ids.sort(null);
        return ids;
    }

    private static JsonObject stored(JsonObject meeting) {
        synchronized (backend) {
            // Looks the meeting up again by id, so assertions see what the app has since written,
            // not the seeded object.
            return backend.getStore().find("meetings", "meetingId", Store.num(meeting, "meetingId"));
        }
    }

    /** From the work tab's "我的会议", the details of the PENDING meeting with that subject. */
    private Activity openDetails(FragmentActivity list, String subject) throws Exception {
        // Waits for at least one row under PENDING, then looks for the subject among the rows laid
        // out so far.
        RecyclerView pending = tab(list, 1, 1);
        for (int i = 0; i < pending.getChildCount(); i++) {
            if (subject.equals(rowTitle(pending, i, R.id.meeting_title_tv))) {
                // The row's clickable layout opens the details. The wait below checks that the
                // details show this subject.
                pending.getChildAt(i).findViewById(R.id.item_click_meeting_rl).performClick();
                Activity details = AppRun.next(list);
                AppRun.waitFor("the details", () -> subject.equals(
                        ((TextView) details.findViewById(R.id.meeting_detail_title_first)).getText().toString()));
                return details;
            }
        }
        // No row matched, so the failure names every laid-out title, marks rows without a title
        // view as (footer), and adds the adapter's full count.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < pending.getChildCount(); i++) {
            TextView t = (TextView) pending.getChildAt(i).findViewById(R.id.meeting_title_tv);
            seen.append(t == null ? "(footer)" : t.getText()).append(';');
        }
        throw new AssertionError("no pending meeting " + subject + " in " + seen + " of " + pending.getAdapter().getItemCount());
    }

    /** The details' owner menu, then its entry (0 time, 1 info, 2 members, 3 cancel). */
    private static void ownerMenu(Activity details, int entry) throws Exception {
        // The menu item opens a popup instead of a screen, so the popup is taken from the
        // application's shadow.
        Shadows.shadowOf(details).clickMenuItem(R.id.meeting_time_item);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        RecyclerView entries = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_view_pop);
        // Entry indices are positions in the popup's list, so all four must be laid out before one
        // is clicked.
        AppRun.waitFor("the menu entries", () -> entries.getChildCount() == 4);
        entries.getChildAt(entry).performClick();
    }

    // ---- Book an appointment with a room, a time, a duration and two members; it shows under PENDING

    private static Activity newAppointment(FragmentActivity list) throws Exception {
        // The send image opens a bottom sheet. The appointment entry is then found in it by its
        // label.
        list.findViewById(R.id.send_meeting_img).performClick();
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        findText(sheet.getWindow().getDecorView(), list.getString(R.string.meeting_deal_menu)).performClick();
        return AppRun.next(list);
    }

    @Test
    public void bookAnAppointmentWithRoomTimeDurationAndTwoMembers() throws Exception {
        FragmentActivity list = openList();
        Activity booking = newAppointment(list);
        // Members are picked first, through a contact-picker result, before the title and place
        // are filled in.
        pickContacts(booking, "李四", "王五");

        AppRun.type(booking, R.id.meeting_group_title, "项目评审");
        AppRun.click(booking, R.id.meeting_group_address);
        // The address field opens the room list for a result, and the chosen room comes back to
        // the booking.
        ForResult places = openForResult(booking);
        RecyclerView rooms = (RecyclerView) places.screen.findViewById(R.id.recycler_view);
        AppRun.waitFor("the rooms", () -> rooms.getChildCount() > 0);
        ((View) findText(rooms, "502会议室").getParent()).performClick();
        places.returnTo(booking);

        Calendar tomorrow = pickTomorrowAt(booking, 14, 30);
        AppRun.click(booking, R.id.meeting_gropu_dur_time);
        // Entry 2 of the duration list is one and a half hours. It shows as 1.5小时 and is stored as
        // 90 minutes below.
        chooseInList(2);
        assertEquals("1.5小时", ((TextView) booking.findViewById(R.id.meeting_gropu_dur_time)).getText().toString());

        AppRun.click(booking, R.id.call_group_meeting_tv);
        // Sending asks for confirmation first, and only the positive button submits the booking.
        confirm();
        AppRun.waitFor("the booking", booking::isFinishing);
        assertEquals(booking.getString(R.string.meeting_appointment_str), AppRun.lastToast());

        JsonObject meeting;
        synchronized (backend) {
            meeting = backend.getStore().find("meetings", "meetingSubject", "项目评审");
        }
        // The returned Calendar keeps the current time of day, so it is set to 14:30:00.000 before
        // being compared with the stored beginDate.
        tomorrow.set(Calendar.HOUR_OF_DAY, 14);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), Store.num(meeting, "beginDate"));
        assertEquals(90, Store.num(meeting, "duration"));
        assertEquals(12, Store.num(meeting, "roomId"));
        // User 1001 is listed with the two picked people: 李四 as 1002 and 王五 as 1003.
        assertEquals(List.of(1001L, 1002L, 1003L), memberIds(Store.num(meeting, "meetingId")));

        // A freshly opened list is needed to see the new row under PENDING, where it is the first
        // row.
        FragmentActivity again = openList();
        RecyclerView pending = tab(again, 1, 1);
        assertEquals("项目评审", rowTitle(pending, 0, R.id.meeting_title_tv));
    }

    @Test
    public void overOrShortOfTheQuotaTheBookingStopsWithAMessage() throws Exception {
        JsonObject quota;
        synchronized (backend) {
            // The quota row is the same object the backend reads, so changing it under the lock
            // takes effect at once.
            quota = backend.getStore().find("meetingQuotas", "userId", 1001L);
            quota.addProperty("freeMins", 0);
            quota.addProperty("extraMins", 0);
        }
        try {
            FragmentActivity list = openList();
            Activity booking = newAppointment(list);
            pickContacts(booking, "李四", "王五");
            AppRun.click(booking, R.id.call_group_meeting_tv);
            confirm();
            String message = booking.getString(R.string.meeting_has_no_point_send_meeting_str);
            // On timeout, the assertion reports the toast that did show, keeping the original
            // failure as its cause.
            try { AppRun.waitFor("the quota answer", () -> message.equals(AppRun.lastToast())); } catch (AssertionError e) { throw new AssertionError("toast: " + AppRun.lastToast(), e); }
            assertTrue(!booking.isFinishing());

            // 30 minutes left (the seeded meeting used 120), a two-hour meeting: the backend refuses it (581)
            synchronized (backend) {
                // Only freeMins changes here; extraMins stays at 0 from above.
                quota.addProperty("freeMins", 150);
            }
            AppRun.click(booking, R.id.call_group_meeting_tv);
            confirm();
            AppRun.waitFor("the refusal", () -> "会议剩余时长不足".equals(AppRun.lastToast()));
            assertTrue(!booking.isFinishing());
            synchronized (backend) {
                // Still exactly one meeting owned by 1001, so neither refused attempt stored a
                // booking.
                assertEquals(1, backend.getStore().list("meetings").stream()
                        .filter(m -> Store.num(m, "meetingOwner") == 1001).count());
            }
        } finally {
            synchronized (backend) {
                // Restores the quota in finally, so later tests can book even when this one fails
                // partway.
                quota.addProperty("freeMins", 600);
                quota.addProperty("extraMins", 300);
            }
        }
    }

    // ---- Details; edit the subject; change the time; notified members; a member asks for leave

    @Test
    public void detailsThenEditSubjectAndChangeTime() throws Exception {
        JsonObject meeting = seedMeeting(1001, "周例会", 1002);
        FragmentActivity list = openList();
        Activity details = openDetails(list, "周例会");
        assertEquals("502会议室", ((TextView) details.findViewById(R.id.meeting_detail_address)).getText().toString());
        assertEquals("带上材料", ((TextView) details.findViewById(R.id.meeting_detail_meeting_info)).getText().toString());

        // Entry 1 opens the info editor. Saving it finishes the editor and writes the new subject.
        ownerMenu(details, 1);
        Activity info = AppRun.next(details);
        AppRun.type(info, R.id.meeting_group_title, "周例会（改）");
        AppRun.click(info, R.id.update_meeting_tv);
        AppRun.waitFor("the edit", info::isFinishing);
        assertEquals("周例会（改）", Store.str(stored(meeting), "meetingSubject"));

        ownerMenu(details, 0);
        Activity time = AppRun.next(details);
        AppRun.click(time, R.id.meeting_gropu_dur_time);
        // Entry 3 of the duration list is two hours, seen in the store as duration 120.
        chooseInList(3);
        // The toolbar item submits the new time. The wait polls the store, because the screen's
        // state says nothing here.
        Shadows.shadowOf(time).clickMenuItem(R.id.item_more);
        AppRun.waitFor("the new time", () -> Store.num(stored(meeting), "duration") == 120);
        // End must move with the duration: begin plus 120 × 60000 = 7,200,000 ms.
        assertEquals(Store.num(stored(meeting), "beginDate") + 120 * 60000L, Store.num(stored(meeting), "endDate"));
    }

    /** Picks tomorrow at hour:minute on the screen's start-time wheels; returns tomorrow at this time of day. */
    private Calendar pickTomorrowAt(Activity screen, int hour, int minute) throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        AppRun.click(screen, R.id.meeting_gropu_date);
        // The wheels are the date dialog's pickers in layout order: month, day, hour, minute.
        List<NumberPicker> time = wheels(latestAlert().getWindow().getDecorView());
        // Calendar.MONTH counts from 0, so January is set as 1.
        time.get(0).setValue(tomorrow.get(Calendar.MONTH) + 1);
        time.get(1).setValue(tomorrow.get(Calendar.DAY_OF_MONTH));
        time.get(2).setValue(hour);
        time.get(3).setValue(minute);
        confirm();
        // The Calendar still holds the current time of day; callers that compare times must set
        // the hour and minute themselves.
        return tomorrow;
    }

    @Test
    public void changingOnlyTheStartKeepsTheDuration() throws Exception {
        JsonObject meeting = seedMeeting(1001, "碰头会", 1002);
        FragmentActivity list = openList();
        Activity details = openDetails(list, "碰头会");
        ownerMenu(details, 0);
        Activity time = AppRun.next(details);
        // Only the start moves, to 15:00. The duration is left as seeded.
        pickTomorrowAt(time, 15, 0);
        Shadows.shadowOf(time).clickMenuItem(R.id.item_more);
        AppRun.waitFor("the new start", time::isFinishing);
        // The seeded 60 minutes stay, and the end follows the new start by 3,600,000 ms.
        assertEquals(60, Store.num(stored(meeting), "duration"));
        assertEquals(Store.num(stored(meeting), "beginDate") + 60 * 60000L, Store.num(stored(meeting), "endDate"));
    }

    @Test
    public void notifiedMembersAreAddedAndRemoved() throws Exception {
        JsonObject meeting = seedMeeting(1001, "需求会", 1002);
        long id = Store.num(meeting, "meetingId");
        FragmentActivity list = openList();
        Activity details = openDetails(list, "需求会");
        ownerMenu(details, 2);
        Activity notify = AppRun.next(details);
        RecyclerView tiles = (RecyclerView) notify.findViewById(R.id.recyviewchat_info_group_memeber);
        AppRun.waitFor("the member tiles", () -> tiles.getChildCount() > 0);

        ((View) findText(tiles, notify.getString(R.string.meeting_add_tile_str)).getParent()).performClick();
        pickContacts(notify, "王五");
        // The store is checked first, and then the tile that the screen redraws.
        AppRun.waitFor("wangwu notified", () -> memberIds(id).contains(1003L));
        AppRun.waitFor("wangwu's tile", () -> findText(tiles, "王五") != null);

        ((View) findText(tiles, notify.getString(R.string.meeting_remove_tile_str)).getParent()).performClick();
        // The remove tile opens its own screen for a result; the check below pins which screen
        // that is.
        ForResult remove = openForResult(notify);
        assertEquals("RemoveMeetingGroupMemberListActivity", remove.screen.getClass().getSimpleName());
        RecyclerView rows = (RecyclerView) remove.screen.findViewById(R.id.recycler_view);
        AppRun.waitFor("the members to remove", () -> rows.getChildCount() > 0);
        View lisi = findText(rows, "李四");
        ((CheckBox) ((View) lisi.getParent()).findViewById(R.id.cb_group_member_list_item)).setChecked(true);
        Shadows.shadowOf(remove.screen).clickMenuItem(R.id.item_more);
        // Submitting finishes the remove screen, and its result goes back to the members screen,
        // which then updates the store.
        remove.returnTo(notify);
        AppRun.waitFor("lisi removed", () -> !memberIds(id).contains(1002L));
        // Only 1002 is gone. The owner and 王五 remain, in sorted order.
        assertEquals(List.of(1001L, 1003L), memberIds(id));
    }

    @Test
    public void aMemberAsksForLeaveWithAReasonAndShowsOnLeave() throws Exception {
        // Owned by 1002, with 1001 as a notified member, so the details offer the leave entry.
        JsonObject meeting = seedMeeting(1002, "评审会", 1001, 1003);
        FragmentActivity list = openList();
        Activity details = openDetails(list, "评审会");
        AppRun.click(details, R.id.not_in_tv);
        Activity leave = AppRun.next(details);
        AppRun.type(leave, R.id.edit_account, "出差");
        Shadows.shadowOf(leave).clickMenuItem(R.id.item_more);
        // Submitting the reason asks for confirmation before the leave is sent.
        confirm();
        AppRun.waitFor("the leave", leave::isFinishing);
        synchronized (backend) {
            // The member row of 1001 in this meeting, which must exist because it was seeded.
            JsonObject me = backend.getStore().filter("meetingMembers", "meetingId", Store.num(meeting, "meetingId"))
                    .stream().filter(m -> Store.num(m, "memberSourceId") == 1001).findFirst().get();
            assertEquals("ASK4LEAVE", Store.str(me, "acceptStatus"));
            assertEquals("出差", Store.str(me, "leaveReason"));
        }
        // Back on the details: they show the user on leave.
        TextView left = (TextView) details.findViewById(R.id.tv_apporment_member_left);
        // The label shows the count of people on leave in full-width brackets, here one.
        String onLeave = details.getString(R.string.meeting_leave_man_str) + "（1）";
        AppRun.waitFor("one on leave", () -> onLeave.equals(left.getText().toString()));
        assertEquals(details.getString(R.string.meeting_aready_leave_str),
                ((TextView) details.findViewById(R.id.not_in_tv)).getText().toString());
    }

    // ---- Add a file, open it, delete it

    /** The files screen of a seeded meeting, opened from its details. */
    private Activity openFiles(String subject) throws Exception {
        // Opens a fresh list each time, so it serves tests that have no list of their own.
        Activity details = openDetails(openList(), subject);
        AppRun.click(details, R.id.meeting_filse_tv);
        return AppRun.next(details);
    }

    private static File twoKilobyteFile(String name) throws Exception {
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(doc)) {
            // 2048 zero bytes, shown as 2.0KB since 2048 / 1024 = 2.0. The try block closes the
            // stream before the file is used.
            out.write(new byte[2048]);
        }
        return doc;
    }

    @Test
    public void addAFileOpenItAndDeleteIt() throws Exception {
        JsonObject meeting = seedMeeting(1001, "方案会", 1002);
        Activity files = openFiles("方案会");
        File doc = twoKilobyteFile("方案.pdf");
        AppRun.click(files, R.id.add_file_img);
        // The chooser request is captured but never opened; the chosen path is delivered directly
        // as its result.
        ShadowActivity.IntentForResult chooser = startedForResult(files);
        Shadows.shadowOf(files).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", doc.getAbsolutePath()));
        RecyclerView grid = (RecyclerView) files.findViewById(R.id.recycler_view);
        // Exactly one tile, since dropMeetings cleared all file rows after the last test.
        AppRun.waitFor("the file in the meeting", () -> grid.getChildCount() == 1);
        assertEquals("方案.pdf", rowTitle(grid, 0, R.id.file_title_tv));
        assertEquals("2.0KB", rowTitle(grid, 0, R.id.size_tv));

        // A plain click opens the file's screen, whose open button must be enabled.
        grid.getChildAt(0).findViewById(R.id.longPre_rl).performClick();
        Activity open = AppRun.next(files);
        assertEquals("方案.pdf", ((TextView) open.findViewById(R.id.tv_file_name)).getText().toString());
        assertTrue(open.findViewById(R.id.btn_file_open).isEnabled());

        // A long click shows the delete tip on the tile. The tip's click and the confirmation then
        // delete the file.
        grid.getChildAt(0).findViewById(R.id.longPre_rl).performLongClick();
        idle();
        grid.getChildAt(0).findViewById(R.id.img_tip).performClick();
        confirm();
        // Waits on the adapter's item count, not on laid-out children, then checks that the store
        // holds no file row.
        AppRun.waitFor("the file gone", () -> grid.getAdapter().getItemCount() == 0);
        synchronized (backend) {
            assertEquals(0, backend.getStore().filter("meetingFiles", "meetingId", Store.num(meeting, "meetingId")).size());
        }
    }

    @Test
    public void aFailedUploadLiftsTheWaitingMask() throws Exception {
        seedMeeting(1001, "复盘会", 1002);
        Activity files = openFiles("复盘会");
        File doc = twoKilobyteFile("复盘.pdf");
        AppRun.click(files, R.id.add_file_img);
        ShadowActivity.IntentForResult chooser = startedForResult(files);
        // The backend is stopped before the result arrives, so the upload the result starts cannot
        // succeed.
        backend.stop();
        try {
            Shadows.shadowOf(files).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().putExtra("filePath", doc.getAbsolutePath()));
            android.app.Dialog mask = ShadowDialog.getLatestDialog();
            // The progress dialog must be showing right after the result, and it is taken before
            // it can close.
            assertTrue(mask instanceof android.app.ProgressDialog && mask.isShowing());
            AppRun.waitFor("the mask lifted", () -> !mask.isShowing());
        } finally {
            // Resumes in finally, so later tests reach the backend even if this one fails.
            backend.resume(5288);
        }
    }

    // ---- Cancel; it moves to CANCEL

    @Test
    public void aCancelledMeetingMovesToCancel() throws Exception {
        JsonObject meeting = seedMeeting(1001, "撤销的会", 1002);
        FragmentActivity list = openList();
        Activity details = openDetails(list, "撤销的会");
        // Entry 3 is cancel, which asks for confirmation before the request goes out.
        ownerMenu(details, 3);
        confirm();
        // The status is polled in the store, since the cancel completes off the test thread.
        AppRun.waitFor("the cancel", () -> "CANCEL".equals(Store.str(stored(meeting), "meetingStatus")));
        FragmentActivity again = openList();
        RecyclerView cancelled = tab(again, 3, 1);
        boolean shown = false;
        for (int i = 0; i < cancelled.getChildCount(); i++) {
            // Rows without the title view, such as a footer, are skipped. The flag turns true once
            // any row shows the subject.
            View row = cancelled.getChildAt(i).findViewById(R.id.end_meeting_title_tv);
            shown |= row != null && "撤销的会".equals(((TextView) row).getText().toString());
        }
        assertTrue(shown);
    }

    // ---- rules the jobs rest on

    @Test
    public void aMemberSeesTheLeaveEntryAndCannotCancel() throws Exception {
        JsonObject meeting = seedMeeting(1002, "别人的会", 1001);
        FragmentActivity list = openList();
        Activity details = openDetails(list, "别人的会");
        // Owned by 1002 with the user only as a member, so the leave entry must become visible.
        View leave = details.findViewById(R.id.meeting_leave_feed_back_ll);
        AppRun.waitFor("the member's leave entry", () -> leave.getVisibility() == View.VISIBLE);
        // A separate login posts the cancel service directly, going round the screen's menu.
        AppRun.Peer me = AppRun.Peer.logIn("zhangsan");
        JsonObject reply = me.post("com.dorlaria.meeting.svr.cancelMeeting.biz.ext",
                "{\"meetingId\":" + Store.num(meeting, "meetingId") + "}");
        // The reply's errCode E marks the refusal, and the stored status stays PENDING.
        assertEquals("E", reply.get("errCode").getAsString());
        assertEquals("PENDING", Store.str(stored(meeting), "meetingStatus"));
    }
}
