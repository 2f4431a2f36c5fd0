package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The meeting screens that the work tab opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AppRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void newProcess() throws Exception {
        AppRun.newProcess();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Job 6: remaining minutes: the seeded 900 less zhangsan's 120-minute meeting, free minutes first.

    @Test
    public void remainingMinutesShowFreeAndPaidMinutes() throws Exception {
        Activity time = AppRun.openWorkApp("剩余时长");
        AppRun.waitFor("the minutes", () -> text(time, R.id.free_tv).length() > 0);
        assertEquals("480分钟", text(time, R.id.free_tv));
        assertEquals("300分钟", text(time, R.id.buy_tv));
    }
}
