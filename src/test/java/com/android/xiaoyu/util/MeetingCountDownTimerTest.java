/*
 * Runs a 110 s MeetingCountDownTimer with 1 s ticks on Robolectric's main looper, which advances
 * as idleFor moves its clock. It checks that the timer finishes once, after every tick.
 */
package com.android.xiaoyu.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The ring screens hang up when their MeetingCountDownTimer finishes (110 s to answer, 120 s to be answered). */
@RunWith(RobolectricTestRunner.class)
public class MeetingCountDownTimerTest {

    @Test
    public void ringTimeoutTicksThenFinishesOnce() {
        final List<String> events = new ArrayList<>();
        MeetingCountDownTimer timer = new MeetingCountDownTimer(110 * 1000, 1000);
        timer.setmCountDownTImerInterface(new MeetingCountDownTimer.CountDownTImerInterface() {
            @Override
            public void onTick(long millisUntilFinished) {
                events.add("tick");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        timer.start();
        // At 109 s the 110 s total has not elapsed, so no "finish" may be recorded yet.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(109));
        assertEquals(-1, events.indexOf("finish"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("finish", events.get(events.size() - 1));
        // Size minus the first index of "finish" is 1 only if that first finish is the last event,
        // which rules out a later tick or a second finish.
        assertEquals(1, events.size() - events.indexOf("finish"));
    }
}
