/*
 * Wraps the Android CountDownTimer so that each tick and the final finish are passed on to a
 * callback object set through the setter. With no callback set, ticks and the finish are dropped,
 * but the timer itself still runs to the end.
 */
package com.android.xiaoyu.util;

import android.os.CountDownTimer;

public class MeetingCountDownTimer extends CountDownTimer {
    private CountDownTImerInterface mCountDownTImerInterface;
    public MeetingCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if(mCountDownTImerInterface != null){
            mCountDownTImerInterface.onTick(millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
        if(mCountDownTImerInterface != null){
            this.mCountDownTImerInterface.onFinish();
        }
    }

    public CountDownTImerInterface getmCountDownTImerInterface() {
        return mCountDownTImerInterface;
    }

    /**
     * Can be called after start(), and later ticks then reach the new callback.
     */
    public void setmCountDownTImerInterface(CountDownTImerInterface mCountDownTImerInterface) {
        this.mCountDownTImerInterface = mCountDownTImerInterface;
    }

    public interface CountDownTImerInterface {

        void onTick(long millisUntilFinished);
        void onFinish();
    }

}
