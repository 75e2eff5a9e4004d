/*
 * Sends analytics events to the server's /analytics/event endpoint on a small background thread
 * pool. getInstance creates the single manager and keeps the application context in a static field
 * that logEvent, checkForAnalyticIDs and each task read. logEvent returns at once when analytics
 * is off in preferences. Otherwise it builds an AnalyticsEvent with the app name, version,
 * platform and stored ids, then queues an AnalyticsEventTask. The task refills missing ids, wraps
 * the event in an envelope holding an events array and a send timestamp, POSTs it as JSON through
 * the connection factory and logs the response code.
 */
package com.lorlador.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.AbsConnectionFactory;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.nostra13.universalimageloader.core.assist.deque.LinkedBlockingDeque;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for sending events to Lorlador's Analytics. This is a lightweight
 * analytics class that will log events to Lorlador's servers on a background
 * thread.
 */
public class AnalyticsManager {

    private static final Object LOCK = new Object();
    private static final String TAG = AnalyticsManager.class.getSimpleName();
    /**
     * Appended to the host from NewInfraLorladorApi to form the full request URL.
     */
    private static final String EVENT_END_POINT = "/analytics/event";

    public static final String ANALYTICS_ACTION_LOGIN = "login";

    public static final String ANALYTICS_ACTION_VIEW = "view";

    public static final String ANALYTICS_ACTION_LOGOUT = "logout";

    /**
     * This value, the topic and the message type are written into every event by AnalyticsEvent's
     * constructors.
     */
    public static final String ANALYTICS_KEY = "client.mob";

    public static final String ANALYTICS_OBJECT_DRIVE = "folder";

    public static final String ANALYTICS_OBJECT_PHOTOS = "photo";

    public static final String ANALYTICS_OBJECT_DOCUMENTS = "document";

    public static final String ANALYTICS_OBJECT_VIDEOS = "video";

    public static final String ANALYTICS_OBJECT_MUSIC = "music";

    public static final String ANALYTICS_OBJECT_FAVORITES = "favorite";

    /**
     * Account Management Object.
     */
    public static final String ANALYTICS_OBJECT_ACCOUNT_MANAGE = "user.account.manage";

    public static final String ANALYTICS_CONTACT_BACKUP = "ui.settings.contactsBackupSwitch";

    // User clicked on RESTORE button on home page
    public static final String ANALYTICS_CONTACT_RESTORE_PRESSED = "ui.settings.contactsRestore";
    public static final String ANALYTICS_CONTACT_RESTORE_FILE_SELECTED = "ui.settings.contactsRestore.restoreButton";

    public static final String ANALYTICS_TOPIC = "analytics_mob";

    public static final String ANALYTICS_MESSAGE_TYPE = "activity";

    /** For the thread pool that sends the events */
    private static final int KEEP_ALIVE_TIME = 2;
    /**
     * Core and maximum sizes are both 2, so at most two events are sent at once and later ones
     * wait in the queue. The keep-alive time applies only to threads above the core size, so with
     * this setup it has no effect.
     */
    private static final int NUMBER_OF_CORES = 2;

    private final BlockingQueue<Runnable> mEventQueue = new LinkedBlockingDeque<Runnable>();
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            mEventQueue);

    /**
     * volatile makes the double-checked read in getInstance see a fully constructed instance.
     */
    private static volatile AnalyticsManager sInstance = null;
    private static Context sContext = null;

    private AbsConnectionFactory mConnectionFactory;
    private ApplicationPreferences mPrefs;

    /**
     * Private constructor
     */
    private AnalyticsManager() {
        // The constructor reads sContext, so getInstance must assign it before constructing.
        mPrefs = new ApplicationPreferences(sContext);
    }

    /**
     * @param context The Android context
     * @return the AnalyticsManager instance for the application.
     */
    public static AnalyticsManager getInstance(Context context) {
        // The first check skips locking once the instance exists. The context passed on later
        // calls is ignored.
        if (sInstance == null) {
            synchronized (AnalyticsManager.class) {
                // The application context is stored instead of the caller's context, so the static
                // field does not keep that caller alive.
                sContext = context.getApplicationContext();
                if (sInstance == null) {
                    sInstance = new AnalyticsManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Logs an Analytics Event to Lorlador's servers.
     * 
     * @param action The action of the event.
     * @param object the object of the event.
     */
    public void logEvent(String action, String object) {
        // Check that analytics is on
        if (!mPrefs.isLorladorAnalyticsOn()) {
            // Nothing is built or queued, so no network work happens while analytics is off.
            return;
        }

        // Get app version
        String version = "";
        try {
            PackageManager pm = sContext.getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(sContext.getPackageName(), 0);
                version = info.versionName;
            }
        } catch (Exception e) {
        }

        // Ids are read from preferences here. A null id leaves its key out of the event, and the
        // task later refills it.
        AnalyticsEvent event = new AnalyticsEvent.EventBuilder().action(action).object(object).application(sContext.getString(R.string.app_name))
                .applicationVersion(version).platform("Android").platformVersion(Build.VERSION.RELEASE)
                .partnerId(mPrefs.getAnalyticsPartnerId()).userId(mPrefs.getAnalyticsUserId()).accountId(mPrefs.getsAnalyticsAccountId())
                .createEvent();

        // execute returns immediately; the connection and write run on a pool thread.
        mExecutor.execute(new AnalyticsEventTask(event));
    }

    /**
     * Allows you to set the connection factory
     * 
     * @param connectionFactory
     */
    public void setConnectionFactory(AbsConnectionFactory connectionFactory) {
        // A factory set before the first send replaces the default. A later call also replaces the
        // factory that getConnection installed.
        mConnectionFactory = connectionFactory;
    }

    /**
     * Allows you to get the connection factory
     * 
     * @return the connection factory
     */
    public AbsConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }

    /**
     * On first use the default HTTP factory is installed, and later calls reuse whichever factory
     * is stored.
     */
    private HttpURLConnection getConnection(String endPoint) throws IOException {
        // If Connection Factory was never set, fall back to the default HTTP implementation.
        if (mConnectionFactory == null) {
            mConnectionFactory = NewInfraLorladorApi.HttpConnectionFactory.getInstance();
        }
        return mConnectionFactory.createConnection(endPoint);
    }

    private void checkForAnalyticIDs(AnalyticsEvent mEvent) {
        // If any of the three ids is missing, all three are read again from preferences after
        // LorladorUtil.getAnalyticIDs and overwritten together. Null preference values again leave
        // their keys absent.
        if (!mEvent.has(AnalyticsEvent.EVENT_ACCOUNT_ID) || !mEvent.has(AnalyticsEvent.EVENT_USER_ID)
                || !mEvent.has(AnalyticsEvent.EVENT_PARENT_ACCOUNT_ID)) {
            LorladorUtil.getAnalyticIDs(sContext);
            try {
                mEvent.put(AnalyticsEvent.EVENT_ACCOUNT_ID, mPrefs.getsAnalyticsAccountId());
                mEvent.put(AnalyticsEvent.EVENT_PARENT_ACCOUNT_ID, mPrefs.getAnalyticsPartnerId());
                mEvent.put(AnalyticsEvent.EVENT_USER_ID, mPrefs.getAnalyticsUserId());
            } catch (JSONException je) {
                LogUtil.d(TAG, "Could not add analytic ids");
            }
        }
    }

    /**
     * Declared as an inner class so each task reaches the manager's preferences, connection
     * factory and shared context.
     */
    private class AnalyticsEventTask implements Runnable {

        private AnalyticsEvent mEvent;

        public AnalyticsEventTask(AnalyticsEvent event) {
            mEvent = event;
        }

        @Override
        public void run() {
            HttpURLConnection mConnection = null;
            OutputStream os = null;
            try {
                // Runs on the worker thread just before sending, so ids stored after logEvent
                // built the event can still be filled in.
                checkForAnalyticIDs(mEvent);

                mConnection = getConnection(NewInfraLorladorApi.getInstance(sContext).getHost() + EVENT_END_POINT);
                mConnection.setRequestMethod("POST");
                mConnection.setRequestProperty("Content-Type", "application/json");
                // Needed before getOutputStream so the connection accepts a request body.
                mConnection.setDoOutput(true);

                JSONArray array = new JSONArray();
                array.put(mEvent);

                // The envelope timestamp is the send time in seconds, separate from the event's
                // own timestamp.
                JSONObject json = new JSONObject();
                json.put(AnalyticsEvent.EVENT_EVENTS, array);
                json.put(AnalyticsEvent.EVENT_TIMESTAMP, System.currentTimeMillis() / 1000L);

                // Add event to body
                LogUtil.d(TAG, " Sending Analytics Event object : " + json);
                os = mConnection.getOutputStream();
                // getBytes uses the platform default charset.
                os.write(json.toString().getBytes());

                // Reading the status code completes the exchange. The response body is never read.
                int responseCode = mConnection.getResponseCode();
                LogUtil.d(TAG, "Analytics event response: " + responseCode);
            } catch (JSONException e) {
                // On failure the stack trace is printed and the event is dropped without retry.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed before the connection is disconnected, and close errors are
                // ignored.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
        }
    }
}
