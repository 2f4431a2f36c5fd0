package com.android.xiaoyu.bean;

/**
 * One booking bar of the room board: its span in 10-minute slots of the day (begin, end: 0..144), its time label,
 * who booked it, and where the detail view drew its row (x, y) so that a tap can find it.
 */
public class MeetingManaBean {
    public int begin;
    public int end;
    public String time;
    public String userName;
    public String userTel;
    public int x;
    public long y;
}
