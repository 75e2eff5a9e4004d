/*
 * Schedules one-shot AlarmManager broadcasts for upload, download and in-app message work, and
 * handles the retry broadcasts when they fire by restarting uploads or downloads. Each alarm is
 * keyed by its action string alone, with request code 0 and no extras. Scheduling an action again
 * therefore replaces its pending alarm, and cancelling needs only an Intent with the same action.
 * The two back-off methods store the last base delay in ApplicationPreferences and step it up on
 * each call, so repeated failures space retries further apart until the chain resets.
 */
package com.lorlador.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.UploadUtility;

import java.util.Date;
import java.util.Random;

public class ServiceRetryReceiver extends BroadcastReceiver {

    private final static String TAG = ServiceRetryReceiver.class.getSimpleName();

    public ServiceRetryReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG, "RRRRRRRRRREEEEEEEEEEEEETRY !!!!!!!! " + action);

        // Alarms from setRetryUploadAlarm and the back-off methods arrive here. The two upload
        // actions differ only in the first int passed to startUploads, and an action not listed is
        // ignored.
        if (action.equals("com.lorlador.android.services.ACTION_RETRY_UPLOAD")) {
            UploadUtility.startUploads(context, 1, false);
            LogUtil.d(TAG, "start lorlador uploader");
        } else if (action.equals("com.lorlador.android.services.ACTION_RETRY_AUTO_UPLOAD")) {
            UploadUtility.startUploads(context, 0, false);
            LogUtil.d(TAG, "start lorlador auto upload service");
        } else if (action.equals("com.lorlador.android.services.ACTION_RETRY_DOWNLOAD")) {
            DownloadUtil.startDownload(context);
        }
    }

    /**
     * Durations in milliseconds, added to System.currentTimeMillis for RTC_WAKEUP alarms: MIN is
     * 60,000 and HOUR is 3,600,000.
     */
    public static final long MIN = 60000L;
    public static final long HOUR = MIN * 60L;

    public static void setCameraUploadAlarm(Context context, long retryTime) {
        LogUtil.d(TAG, "Schedule camera file upload!");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent("com.lorlador.android.services.ACTION_RETRY_AUTO_UPLOAD");
        // Shares its action with the auto-upload retry, so this alarm and setRetryUploadAlarm with
        // true, or the auto-upload back-off, overwrite each other's pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + retryTime, pi);
    }

    public static void setGetInAppMessageAlarm(Context context, long retryTime) {
        LogUtil.d(TAG, "Schedule InAppMessageRequest!");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent("com.lorlador.android.services.ACTION_GET_INAPP_MESSAGE");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + retryTime, pi);
    }

    public static void setGetNextInAppMessageFromDbAlarm(Context context, long retryTime) {
        LogUtil.d(TAG, "Schedule getNextInAppMessage from database! --- 5 minutes, current alarm in: " + retryTime);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent("com.lorlador.android.services.ACTION_GET_NEXT_INAPP_MESSAGE_FROM_DB");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + retryTime, pi);
    }


    /**
     * Uses a fixed delay with no back-off or stored state, and retryTime is milliseconds from now.
     */
    public static void setRetryUploadAlarm(Context context, long retryTime, boolean bAutoUpload) {
        LogUtil.d(TAG, "Schedule retry for upload!");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i;
        if (bAutoUpload) {
            i = new Intent("com.lorlador.android.services.ACTION_RETRY_AUTO_UPLOAD");
        } else {
            i = new Intent("com.lorlador.android.services.ACTION_RETRY_UPLOAD");
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + retryTime, pi);
    }

    public static void setRetryUploadAlarmWithBackOff(Context context, boolean bAutoUpload) {

        long retryTime = 0;
        long randomness = 0;

        ApplicationPreferences pref = new ApplicationPreferences(context);

        // The stored value is the last base delay without randomness, which is why the exact
        // comparisons below can match it on the next call.
        retryTime = pref.getUploadRetryTimer();
        Random random = new Random();

        // Each step moves to the next delay: 30 s becomes 1 min, 1 min becomes 10 min plus 1 to 10
        // random minutes, 10 min becomes 1 h plus 1 to 60 min, and 1 h becomes 6 h plus 1 to 300
        // min. For example, a stored 60,000 gives retryTime 600,000 and randomness 60,000 to
        // 600,000, so the alarm fires 11 to 20 minutes ahead.
        if (retryTime == 30000L) {
            retryTime = MIN;
        } else if (retryTime == MIN) {
            retryTime = 10 * MIN;
            randomness = MIN * (random.nextInt(10) + 1);
        } else if (retryTime == 10 * MIN) {
            retryTime = HOUR;
            randomness = MIN * (random.nextInt(60) + 1);
        } else if (retryTime == HOUR) {
            retryTime = 6 * HOUR;
            randomness = MIN * (random.nextInt(300) + 1);
        } else {
            pref.resetUploadRetryTimer();
            retryTime = pref.getUploadRetryTimer();
        }

        // Saved before the alarm is set so that the next failure continues from this step.
        pref.setUploadRetryTimer(retryTime);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i;
        if (bAutoUpload) {
            i = new Intent("com.lorlador.android.services.ACTION_RETRY_AUTO_UPLOAD");
        } else {
            i = new Intent("com.lorlador.android.services.ACTION_RETRY_UPLOAD");
        }

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Randomness only lengthens the wait and is never stored, so it does not affect the next
        // step.
        long time = System.currentTimeMillis() + retryTime + randomness;
        LogUtil.d(TAG, "Next retry upload should be at: " + new Date(time));
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * Uses the same back-off chain as uploads but keeps it in its own download timer preference,
     * so upload and download failures advance independently.
     */
    public static void setRetryDownloadAlarmWithBackOff(Context context) {
        long retryTime = 0;
        long randomness = 0;

        ApplicationPreferences pref = new ApplicationPreferences(context);

        retryTime = pref.getDownloadRetryTimer();
        Random random = new Random();

        if (retryTime == 30000L) {
            retryTime = MIN;
        } else if (retryTime == MIN) {
            retryTime = 10 * MIN;
            randomness = MIN * (random.nextInt(10) + 1);
        } else if (retryTime == 10 * MIN) {
            retryTime = HOUR;
            randomness = MIN * (random.nextInt(60) + 1);
        } else if (retryTime == HOUR) {
            retryTime = 6 * HOUR;
            randomness = MIN * (random.nextInt(300) + 1);
        } else {
            pref.resetDownloadRetryTimer();
            retryTime = pref.getDownloadRetryTimer();
        }

        pref.setDownloadRetryTimer(retryTime);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent("com.lorlador.android.services.ACTION_RETRY_DOWNLOAD");

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        long time = System.currentTimeMillis() + retryTime + randomness;
        LogUtil.d(TAG, "Next retry download should be at: " + new Date(time));
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * Cancels only the manual upload retry, so a pending auto-upload retry or camera upload alarm
     * stays scheduled.
     */
    public static void cancelUploadRetry(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent retryUpload = new Intent("com.lorlador.android.services.ACTION_RETRY_UPLOAD");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, retryUpload, 0);
        am.cancel(pi);
    }

    /**
     * Cancels every action this class schedules, matching each one by an Intent with the same
     * action used when it was set.
     */
    public static void cancelAllRetry(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent retryUpload = new Intent("com.lorlador.android.services.ACTION_RETRY_UPLOAD");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, retryUpload, 0);
        am.cancel(pi);

        Intent retryAutoUpload = new Intent("com.lorlador.android.services.ACTION_RETRY_AUTO_UPLOAD");
        pi = PendingIntent.getBroadcast(context, 0, retryAutoUpload, 0);
        am.cancel(pi);

        Intent retryDownload = new Intent("com.lorlador.android.services.ACTION_RETRY_DOWNLOAD");
        pi = PendingIntent.getBroadcast(context, 0, retryDownload, 0);
        am.cancel(pi);

        Intent getInAppMessage = new Intent("com.lorlador.android.services.ACTION_GET_INAPP_MESSAGE");
        pi = PendingIntent.getBroadcast(context, 0, getInAppMessage, 0);
        am.cancel(pi);

        Intent getInAppMessagedb = new Intent("com.lorlador.android.services.ACTION_GET_NEXT_INAPP_MESSAGE_FROM_DB");
        pi = PendingIntent.getBroadcast(context, 0, getInAppMessagedb, 0);
        am.cancel(pi);
    }

}
