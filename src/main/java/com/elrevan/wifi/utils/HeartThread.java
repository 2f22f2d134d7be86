/*
 * Owns a two-thread scheduled executor and two Runnables that both work on the free-time value
 * held by the UserInfoManager singleton. HeartTask pings the server while a user token exists and
 * corrects the local free time from the response. TimeTask counts that value down locally.
 * removeHeartTask takes both tasks off the executor and cancels any stored futures. cleanThread
 * does the same, then shuts the executor down and drops the task objects, so an instance is
 * finished after that call.
 */
package com.elrevan.wifi.utils;

import android.text.TextUtils;

import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.mconst.RequestConst;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartThread {

    public final String TAG = "HeartThread";
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private HeartTask heartTask;
    private TimeTask timeTask;
    private ScheduledFuture<?> heartFuture = null;
    private ScheduledFuture<?> timeFuture = null;

    public HeartThread() {
        // Two core threads, so HeartTask and TimeTask can each run on its own thread.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
        heartTask = new HeartTask();
        timeTask = new TimeTask();
    }

    public void addHeartTask() {
    }

    public void removeHeartTask() {
        CommonUtil.debug(TAG, "=====removeHeartTask=====");
        // remove only takes out tasks still waiting in the executor's queue; runs already in
        // progress are handled by cancelling the futures with interruption below.
        scheduledThreadPoolExecutor.remove(heartTask);
        scheduledThreadPoolExecutor.remove(timeTask);
        if (null != heartFuture) {
            while (heartFuture.cancel(true)) {
                heartFuture.cancel(true);
            }
        }
        if (null != timeFuture) {
            while (timeFuture.cancel(true)) {
                timeFuture.cancel(true);
            }
            timeFuture = null;
        }
    }

    public void cleanThread() {
        removeHeartTask();
        // After shutdown the executor accepts no new tasks, and both task fields become null, so
        // this object cannot be scheduled again.
        scheduledThreadPoolExecutor.shutdown();
        heartTask = null;
        timeTask = null;
    }


    public class HeartTask implements Runnable {
        @Override
        public void run() {
            // No heartbeat request is sent while the user has no token.
            if (!TextUtils.isEmpty(UserInfoManager.getInstance().getUserToken())) {
                CommonUtil.makeThreadRequest(new HttpCallBack() {
                    @Override
                    public void back(JSONObject data, String method) {
                        if (data != null) {
                            try {
                                int freetime = data.getInt("freetime");
                                // The server value replaces the local one only when they differ by
                                // more than 120. For example, local 500 and server 300 differ by
                                // 200, so 300 is taken; local 400 and server 350 differ by 50, so
                                // local 400 is kept.
                                if (Math.abs(UserInfoManager.getInstance().getFreeTime() - freetime) > 120) {
                                    UserInfoManager.getInstance().setFreeTime(freetime);
                                }
                                // Once the local countdown has reached zero or below, the server
                                // value is always taken, whatever the drift.
                                if (UserInfoManager.getInstance().getFreeTime() <= 0) {
                                    UserInfoManager.getInstance().setFreeTime(freetime);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, false, AppConst.CACHE_TIME_NO, RequestConst.WIFI_HEART_PING, new String[0]);
            }
        }
    }

    public class TimeTask implements Runnable {
        @Override
        public void run() {
            // This decrements the same UserInfoManager value that HeartTask corrects from the
            // server.
            UserInfoManager.getInstance().countDownFreeTime();
        }
    }
}
