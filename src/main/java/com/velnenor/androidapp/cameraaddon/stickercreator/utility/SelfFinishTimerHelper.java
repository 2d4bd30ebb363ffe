/*
 * Runs a one-shot timeout that posts FINISH_TIMER_MSG_TIME_OUT to the given Handler when it
 * expires. Each start cancels any pending timer first, so at most one timeout is pending per
 * helper.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class SelfFinishTimerHelper {

    public static final int FINISH_TIMER_MSG_START = 0;
    public static final int FINISH_TIMER_MSG_CANCEL = 1;
    public static final int FINISH_TIMER_MSG_TIME_OUT = 2;

    private Timer mTimer;
    private Handler mHandler;
    private int mTimeoutTime = 0;

    public SelfFinishTimerHelper(Handler handler, int timeoutTime) {
        mHandler = handler;
        mTimeoutTime = timeoutTime;
    }

    public void startFinishTimer() {
        cancelFinishTimer();
        // A daemon timer thread, so a pending timeout does not keep the process alive.
        mTimer = new Timer(true);
        mTimer.schedule(new FinishTimerTask(), mTimeoutTime);
    }
    public void startFinishTimer(int timeoutTime) {
        cancelFinishTimer();
        mTimer = new Timer(true);
        mTimer.schedule(new FinishTimerTask(), timeoutTime);
    }
    /**
     * Does nothing when no timer is pending; purge then drops the cancelled task from the queue.
     */
    public void cancelFinishTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
    private class FinishTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer thread, and sending the message moves its handling onto the
            // Handler's thread.
            mHandler.sendEmptyMessage(FINISH_TIMER_MSG_TIME_OUT);
        }
    }
}
