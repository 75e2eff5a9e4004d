/*
 * Builds analytics event payloads as JSON objects. The event is itself a JSONObject, and its
 * constructors write every field straight into it, so it can go into a JSONArray and be serialized
 * as is. EventBuilder collects fields through chained setters and passes them to the ten-argument
 * constructor in createEvent, which is the path AnalyticsManager.logEvent uses. Both constructors
 * add the topic, message_type and key values from AnalyticsManager; only the ten-argument one adds
 * ids and device data under custom_data.
 */
package com.lorlador.android.analytics;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the class extends JSONObject, every event field is a key of this object, and
 * AnalyticsManager puts the event directly into the request's events array.
 */
public class AnalyticsEvent extends JSONObject {

    public static final String EVENT_MESSAGE_TYPE = "message_type";
    public static final String EVENT_KEY = "key";
    public static final String EVENT_TOPIC = "topic";

    public static final String GA_EVENT_SIGNUP_VIEW = "Signup_view";
    public static final String GA_EVENT_SIGNUP_COMPLETE = "Signup_complete";


    public static final String EVENT_ACTION = "action";
    public static final String EVENT_OBJECT = "object";
    public static final String EVENT_APPLICATION = "application";
    public static final String EVENT_APPLICATION_VERSION = "application_version";
    public static final String EVENT_PLATFORM = "platform";
    public static final String EVENT_PLATFORM_VERSION = "platform_version";
    public static final String EVENT_TIMESTAMP = "timestamp";
    public static final String EVENT_PARENT_ACCOUNT_ID = "parent_account_id";
    public static final String EVENT_USER_ID = "user_id";
    public static final String EVENT_ACCOUNT_ID = "account_id";
    public static final String EVENT_CUSTOM_DATA = "custom_data";
    public static final String EVENT_DEVICE = "device";
    public static final String EVENT_MANUFACTURER = "manufacturer";
    public static final String EVENT_EVENTS = "events";

    public static class EventBuilder {
        private String mAction;
        private String mObject;
        private long mTimeStamp;
        private String mApplication;
        private String mApplicationVersion;
        private String mPlatform;
        private String mPlatformVersion;
        private String mPartnerId;
        private String mAccountId;
        private String mUserId;

        public EventBuilder() {
            // The timestamp is in milliseconds and is taken when the builder is created, not when
            // createEvent runs.
            mTimeStamp = System.currentTimeMillis();
        }

        /**
         * Passes the ids in the constructor's parameter order (partnerId, userId, accountId),
         * which differs from the builder's field order, so a swap here would store an id under the
         * wrong key. Each call builds a new event from the current builder fields.
         */
        public AnalyticsEvent createEvent() {
            AnalyticsEvent e = new AnalyticsEvent(mAction, mObject, mTimeStamp, mApplication, mApplicationVersion,
                    mPlatform, mPlatformVersion, mPartnerId, mUserId, mAccountId);
            return e;
        }

        public EventBuilder action(String action) {
            mAction = action;
            return this;
        }

        public EventBuilder object(String object) {
            mObject = object;
            return this;
        }

        public EventBuilder application(String application) {
            mApplication = application;
            return this;
        }

        public EventBuilder applicationVersion(String applicationVersion) {
            mApplicationVersion = applicationVersion;
            return this;
        }

        public EventBuilder platform(String platform) {
            mPlatform = platform;
            return this;
        }

        public EventBuilder platformVersion(String version) {
            mPlatformVersion = version;
            return this;
        }

        public EventBuilder partnerId(String partnerId) {
            mPartnerId = partnerId;
            return this;
        }

        public EventBuilder userId(String userId) {
            mUserId = userId;
            return this;
        }

        public EventBuilder accountId(String accountId) {
            mAccountId = accountId;
            return this;
        }
    }

    /**
     * This shorter form adds no ids and no custom data, and it stamps the current time in whole
     * seconds; for example, 1234567 ms becomes 1234.
     */
    public AnalyticsEvent(String action, String object, String application, String applicationVersion, String platform,
            String platformVersion) {
        // A JSONException stops the remaining puts and is swallowed, so the event keeps only the
        // keys written before it.
        try {
            put(EVENT_ACTION, action);
            put(EVENT_OBJECT, object);
            put(EVENT_TIMESTAMP, System.currentTimeMillis() / 1000L);
            put(EVENT_APPLICATION, application);
            put(EVENT_APPLICATION_VERSION, applicationVersion);
            put(EVENT_PLATFORM, platform);
            put(EVENT_PLATFORM_VERSION, platformVersion);

            // These routing values come from AnalyticsManager constants, so both constructors give
            // every event the same topic, message type and key.
            put(EVENT_TOPIC, AnalyticsManager.ANALYTICS_TOPIC);
            put(EVENT_MESSAGE_TYPE, AnalyticsManager.ANALYTICS_MESSAGE_TYPE);
            put(EVENT_KEY, AnalyticsManager.ANALYTICS_KEY);

        } catch (JSONException e) {
        }
    }

    public AnalyticsEvent(String action, String object, long timeStamp, String application, String applicationVersion,
            String platform, String platformVersion, String partnerId, String userId, String accountId) {
        try {
            put(EVENT_ACTION, action);
            put(EVENT_OBJECT, object);
            put(EVENT_TIMESTAMP, timeStamp);
            put(EVENT_APPLICATION, application);
            put(EVENT_APPLICATION_VERSION, applicationVersion);
            put(EVENT_PLATFORM, platform);
            put(EVENT_PLATFORM_VERSION, platformVersion);

            // Android's JSONObject.put removes the key when the value is null, so a null id leaves
            // its key absent; AnalyticsManager.checkForAnalyticIDs detects this with has().
            put(EVENT_PARENT_ACCOUNT_ID, partnerId);
            put(EVENT_USER_ID, userId);
            put(EVENT_ACCOUNT_ID, accountId);

            put(EVENT_TOPIC, AnalyticsManager.ANALYTICS_TOPIC);
            put(EVENT_MESSAGE_TYPE, AnalyticsManager.ANALYTICS_MESSAGE_TYPE);
            put(EVENT_KEY, AnalyticsManager.ANALYTICS_KEY);
            // Add custom data
            JSONObject customData = new JSONObject();
            // Device model and manufacturer are placed in a nested object under custom_data, not
            // at the top level of the event.
            customData.put(EVENT_DEVICE, Build.MODEL);
            customData.put(EVENT_MANUFACTURER, Build.MANUFACTURER);
            put(EVENT_CUSTOM_DATA, customData);

        } catch (JSONException e) {
        }
    }
}
