/*
 * Opens the work-tab apps of the logged-in app with AppRun.openWorkApp and checks what they show:
 * the remaining minutes, the room booking board with its per-room bars and detail screen, and the
 * prompt for a missing address. The booking views keep their bars in a private bookViewList field,
 * which the test reads by reflection.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingManaBean;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.meeting.activity.MeetingRoomManaDialogActivity;
import com.dorlaria.meeting.view.DateChocieView;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meeting screens that the work tab opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest extends AppTestBase {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Remaining minutes: the seeded 900 less zhangsan's 120-minute meeting, free minutes first.

    @Test
    public void remainingMinutesShowFreeAndPaidMinutes() throws Exception {
        Activity time = AppRun.openWorkApp("剩余时长");
        AppRun.waitFor("the minutes", () -> text(time, R.id.free_tv).length() > 0);
        // The two values total 780, which is 900 less the 120 minutes; the free minutes are used
        // first.
        assertEquals("480分钟", text(time, R.id.free_tv));
        assertEquals("300分钟", text(time, R.id.buy_tv));
    }

    // The room board shows the bookings of a chosen date; a booking bar opens its detail.

    @SuppressWarnings("unchecked")
    private static List<MeetingManaBean> bars(View bookView) throws Exception {
        // Reads the field declared on the view's runtime class; the cast assumes it holds
        // MeetingManaBean items.
        Field f = bookView.getClass().getDeclaredField("bookViewList");
        f.setAccessible(true);
        return (List<MeetingManaBean>) f.get(bookView);
    }

    @Test
    public void roomBoardShowsTheBookingsOfTheChosenDate() throws Exception {
        // The second entry of get7date() is parsed as local midnight of that date.
        long tomorrow = new SimpleDateFormat("yyyy-MM-dd").parse(DateChocieView.get7date().get(1)).getTime();
        JsonObject meeting = new JsonObject();
        meeting.addProperty("meetingSubject", "客户评审");
        meeting.addProperty("meetingOwner", 1002);
        meeting.addProperty("roomId", 12);
        // Books from 09:00 to 10:30, which matches the 90-minute duration.
        meeting.addProperty("beginDate", tomorrow + 9 * 3600000L);
        meeting.addProperty("endDate", tomorrow + 10 * 3600000L + 30 * 60000L);
        meeting.addProperty("duration", 90);
        meeting.addProperty("meetingStatus", "PENDING");
        // The booking is inserted directly into the store, and the finally block removes it even
        // when an assertion fails.
        backend.getStore().insert("meetings", "meetingId", meeting);
        try {
            Activity board = AppRun.openWorkApp("会议室预定");
            TextView title = (TextView) board.findViewById(R.id.meeting_address_title);
            // The address list may load after the board opens, so the title is clicked again until
            // a popup exists.
            AppRun.waitFor("the addresses", () -> {
                title.performClick();
                return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            });
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            RecyclerView addresses = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_view_pop);
            AppRun.waitFor("the address list", () -> addresses.getChildCount() > 0);
            addresses.getChildAt(0).performClick();
            // Picking the first address sets the title, and only after that does the board list
            // rooms.
            assertEquals("会议地点：总部大楼", title.getText().toString());

            board.findViewById(R.id.two_date_time).performClick();
            RecyclerView rooms = (RecyclerView) board.findViewById(R.id.recycler_view);
            // Of the two rooms, only the second one (502) holds the inserted booking.
            AppRun.waitFor("the booking bar", () -> rooms.getChildCount() == 2
                    && bars(rooms.getChildAt(1).findViewById(R.id.progressbar)).size() == 1);
            assertEquals("502会议室", text(rooms.getChildAt(1), R.id.meeting_name_tv));
            assertEquals(0, bars(rooms.getChildAt(0).findViewById(R.id.progressbar)).size());
            MeetingManaBean bar = bars(rooms.getChildAt(1).findViewById(R.id.progressbar)).get(0);
            assertEquals("09:00-10:30", bar.time);
            assertEquals(54, bar.begin);
            // 54 and 63 match one unit per ten minutes since midnight: 540 minutes is 09:00 and
            // 630 minutes is 10:30.
            assertEquals(63, bar.end);

            rooms.getChildAt(1).findViewById(R.id.progressbar).performClick();
            MeetingRoomManaDialogActivity detail = (MeetingRoomManaDialogActivity) AppRun.next(board);
            assertEquals("502会议室预订详情", text(detail, R.id.meeting_detail_title));
            List<MeetingManaBean> rows = bars(detail.findViewById(R.id.vertical_progressbar));
            assertEquals(1, rows.size());
            // The detail shows the booking owner (1002), that is lisi, with his phone number.
            assertEquals("李四", rows.get(0).userName);
            assertEquals("13900000002", rows.get(0).userTel);
        } finally {
            backend.getStore().list("meetings").remove(meeting);
        }
    }

    @Test
    public void aDateBeforeAnAddressAsksForTheAddress() throws Exception {
        Activity board = AppRun.openWorkApp("会议室预定");
        board.findViewById(R.id.three_date_time).performClick();
        // Choosing a date before an address only shows a toast.
        assertEquals(board.getString(R.string.meeting_please_choice_address_str), AppRun.lastToast());
    }
}
