/*
 * Fetches in-app messages from the server and hands the stored ones to the app's UI through local
 * broadcasts. Static helpers start the service with one of two actions, or arm a daily alarm for
 * the display action. onHandleIntent then runs on the IntentService worker thread, one intent at a
 * time. A poll first asks the API to check for messages and then reads banner messages for the
 * stored user name from the database, while a display reads in-app messages instead. Both paths
 * turn a cursor into a list of LorladorInAppMessage and broadcast it under an action that tells
 * the receiver which kind it holds.
 */
package com.lorlador.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.LorladorInAppMessage;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This service handles the task of polling the api for any in app messages.
 */
public class PollInAppMessageService extends IntentService {

    private static final String TAG = PollInAppMessageService.class.getSimpleName();

    /**
     * These are the only actions onHandleIntent acts on; any other action, or a null intent, does
     * nothing.
     */
    public static final String ACTION_POLL = "com.lorlador.android.services.action.poll";
    public static final String ACTION_DISPLAY = "com.lorlador.android.services.action.display";



    /**
     * Start polling for messages.
     *
     * @param context the context used to start the service
     */
    public static void startPollingMessages(final Context context) {
        Intent intent = new Intent(context, PollInAppMessageService.class);
        intent.setAction(ACTION_POLL);
        context.startService(intent);
    }

    /**
     * Shows messages at once and also registers an inexact daily alarm for the display action,
     * whose first firing is one day from now; RTC alarms do not wake a sleeping device, so a
     * firing can wait until the device wakes.
     */
    public static void scheduleMessageDisplay(final Context context) {
        Intent intent = new Intent(context, PollInAppMessageService.class);
        intent.setAction(ACTION_DISPLAY);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
        context.startService(intent);
    }

    public static void startInAppMessageDisplay(final Context context) {
        Intent intent = new Intent(context, PollInAppMessageService.class);
        intent.setAction(ACTION_DISPLAY);
        context.startService(intent);
    }

    /**
     * Builds a PendingIntent equal to the one from scheduleMessageDisplay (same component, same
     * action and request code 0), which is what lets AlarmManager find and cancel that alarm.
     */
    public static void stopPollServiceAlarm(final Context context) {
        Intent intent = new Intent(context, PollInAppMessageService.class);
        intent.setAction(ACTION_DISPLAY);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public PollInAppMessageService() {
        super("PollInAppMessageService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_POLL.equals(action)) {
                ApplicationPreferences mPrefs = new ApplicationPreferences(getApplicationContext());
                // Polling is skipped while no access token is stored, so a signed-out user
                // triggers no API call.
                if (mPrefs.getAccessToken() != null){
                    handleActionPoll();
                }
            } else if (ACTION_DISPLAY.equals(action)){
                handleInAppMessageDisplay();
            }
        }
    }

    private void handleActionPoll() {
        LogUtil.d(TAG,"In App Message Service poll issued" );
        // Either exception ends the poll after printing its stack trace, and no banner broadcast
        // is sent.
        try {
            NewInfraLorladorApi.getInstance(getApplicationContext()).checkInAppMessages();
            handleBannerAppMessageDisplay();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NetworkUnavailableException e) {
            e.printStackTrace();
        }

    }

    private void handleInAppMessageDisplay() {
        LogUtil.d(TAG,"In App Message Service Dispay message broadcast issued" );
        ApplicationPreferences mPrefs = new ApplicationPreferences(getApplicationContext());
        Cursor inAppMessageCursor = null;
        // Without a stored user name the cursor stays null, and nothing is broadcast or recorded.
        if (mPrefs.getUserName() != null){
             inAppMessageCursor = NewInfraLorladorDatabase.getInstance(getApplicationContext()).getInAppMessages(mPrefs.getUserName());
        }
        if (inAppMessageCursor != null){
            ArrayList<LorladorInAppMessage> mMessages = LorladorInAppMessage.getMessageFromCursor(inAppMessageCursor);
            sendMessagesBroadcast(mMessages, true);
            // Records that in-app messages were handed out; the banner path below does not touch
            // this preference.
            mPrefs.setPrefsDisplayInAppMessages(true);
            inAppMessageCursor.close();
        }

    }

    private void handleBannerAppMessageDisplay() {
        LogUtil.d(TAG,"In App Banner Service Dispay message broadcast issued" );
        ApplicationPreferences mPrefs = new ApplicationPreferences(getApplicationContext());
        Cursor inAppMessageCursor = null;
        if (mPrefs.getUserName() != null){
            inAppMessageCursor = NewInfraLorladorDatabase.getInstance(getApplicationContext()).getBannerAppMessages(mPrefs.getUserName());
        }
        if (inAppMessageCursor != null){
            ArrayList<LorladorInAppMessage> mMessages = LorladorInAppMessage.getMessageFromCursor(inAppMessageCursor);
            sendMessagesBroadcast(mMessages, false);
            inAppMessageCursor.close();
        }

    }


    private void sendMessagesBroadcast(ArrayList<LorladorInAppMessage> mMessages, boolean isInAppMessage) {

        // The two action strings let a receiver tell full in-app messages from banners, and the
        // list travels under the extra key "message". LocalBroadcastManager delivers only to
        // receivers registered inside this app's process.
        Intent mBroadcastIntent = new Intent();
        if (isInAppMessage){
            mBroadcastIntent.setAction("com.lorlador.android.ACTION_DISPLAY_IN_APP_MESSAGES");
        }else{
            mBroadcastIntent.setAction("com.lorlador.android.ACTION_DISPLAY_IN_APP_BANNER");
        }
        mBroadcastIntent.putParcelableArrayListExtra("message", mMessages);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mBroadcastIntent);
    }

}
