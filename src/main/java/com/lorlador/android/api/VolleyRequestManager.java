/*
 * Builds and queues HTTP requests to the app's storage API, plus one analytics hit, through a
 * single Volley RequestQueue held by a lazily created singleton. Most request methods follow the
 * same pattern. They build a URL from getHost and a path constant, and pair logging listeners with
 * a request subclass whose readJson passes the JSON body to ParserHelper. Completion is then
 * signalled through LocalBroadcastManager or LorladorApplication.postBusMessage. The inner request
 * classes add authorization, user-agent and language headers, copy storage quota headers into
 * preferences, and report 401 responses as an expired session. getInstance must run before any
 * other method, because it sets the shared context and queue.
 */
package com.lorlador.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonReaderRequest;
import com.android.volley.toolbox.Volley;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.CryptUtil;
import com.lorlador.android.utils.LocaleUtils;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The queue and context are static fields set by the private constructor, so every instance method
 * and inner request class depends on getInstance having run once.
 */
public class VolleyRequestManager {
    // Defaults
    public static final String HOST = "https://lorlador.cloudfs.io";
    public static final String GOOGLE_ANALYTICS_HOST = "http://www.google-analytics.com";
    /**
     * Every API URL is the host, then this prefix, then an endpoint path, for example the host
     * followed by "/v2/folders".
     */
    public static final String API_VERSION_2 = "/v2";
    public static final String GA_COLLECT_ENDPOINT = "/collect";
    /**
     * Used both as the URL path of authenticate and inside its string to sign, and also as that
     * request's tag.
     */
    public static final String OAUTH_TOKEN = "/oauth2/token";
    /**
     * Also the tag of the getProfile request, so cancelRequest(PROFILE) can find it.
     */
    public static final String PROFILE = "/user/profile/";
    /**
     * Also the tag of the getUserContentUrl request.
     */
    public static final String ACCOUNT_PROFILE = "/account/profile/";
    public static final String ENTRY_POINT = "/entrypoint/";
    public static final String FOLDERS = "/folders";
    public static final String FILES = "/files";
    public static final String BATCH = "/batch";
    public static final String METAFOLDER = "/metafolders";
    public static final String META = "/meta";
    public static final String CAMERA_BACKUP_ENTRYPOINT = "/filesystem/entrypoints";
    public static final String CAMERA_BACKUP_ID = "015199f04c044c5fa95fc69556cf723e";
    public static final String REQUEST_DIRECTORY = "directory";

    // Requests
    public static final String FILESYSTEM_SEARCH = "/filesystem/search";
    public static final String FILESYSTEM_LOOKUP = "/filesystem/lookup";
    /**
     * Queried by getErrorMessage with a code query parameter.
     */
    private static final String ERROR_CODE_TRANSLATION = "/errors";
    /**
     * Queried by getMetaActionHistory with a version query parameter.
     */
    private static final String META_VIEW_ACTION_HISTORY = "/metahistory";

    // Request parameters
    public static final String CREATE_SHARE = "/shares/";
    /**
     * Form fields of the password grant in authenticate; their sorted order fixes the parameter
     * part of the signed string.
     */
    private static final String PARAM_GRANT_TYPE = "grant_type";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_FORCE = "force";
    private static final String PARAM_HIDDEN = "hidden";
    /**
     * Query parameter name used by getMetaActionHistory.
     */
    private static final String VERSION = "version";

    // Header
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
    /**
     * Sent verbatim as the Content-Type header in authenticate and, URL-encoded, placed inside the
     * string to sign.
     */
    private static final String FORM_URLENCODED = "application/x-www-form-urlencoded; charset=\"utf-8\"";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_DATE = "Date";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Filled by LorladorRequest.getHeaders with the SDK version, device name and the package
     * versionName, in that order.
     */
    private static final String USER_AGENT_STRING = "Android Version[%s], Device[%s], App Version[%s]";
    private static final String HEADER_AUTORIZATION = "Authorization";
    /**
     * Token type then token, giving for example "Bearer abc123".
     */
    private static final String AUTHORIZATION_STRING = "%s %s";

    // Response headers
    private static final String RESPONSE_HEADER_ACCOUNT_LIMIT = "X-BCS-Account-Storage-Limit";
    /**
     * Read from every LorladorRequest response and copied into ApplicationPreferences when
     * present.
     */
    private static final String RESPONSE_HEADER_ACCOUNT_USAGE = "X-BCS-Account-Storage-Usage";

    public static VolleyRequestManager sInstance = null;
    /**
     * One queue for all requests; because it is static, the singleton and every inner request
     * share it.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Holds the application context rather than the caller's context, so no Activity stays
     * referenced by the singleton.
     */
    private static Context sContext;

    private static final String TAG = VolleyRequestManager.class.getSimpleName();

    /**
     * Creates the instance under the class lock on first use; only the first caller's context is
     * kept, and later arguments are ignored.
     */
    public static VolleyRequestManager getInstance(Context applicationContext) {
        synchronized (VolleyRequestManager.class) {
            if (sInstance == null) {
                sInstance = new VolleyRequestManager(applicationContext);
            }
        }
        return sInstance;
    }

    private VolleyRequestManager(Context context) {
        sContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(sContext);
    }

    /**
     * Empties the Volley cache, so the next getDirectory or getPhotos call finds no entry and goes
     * to the network.
     */
    public void clearCache() {
        if (mRequestQueue.getCache() != null) {
            mRequestQueue.getCache().clear();
        }
    }

    /**
     * Signs and queues a password-grant token request. The signature covers the method, path,
     * sorted form fields, content type and date, and the header is "BCS" plus the app id and a
     * keyed digest. The method returns false right after queueing; the result reaches only the
     * listeners, which log it.
     */
    @SuppressWarnings("unused")
    public boolean authenticate(final AuthenticationFields auth) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {

        // Fields to send in request body
        HashMap<String, String> params = new HashMap<>();
        params.put(PARAM_GRANT_TYPE, "password");
        params.put(PARAM_USERNAME, auth.mEmail);
        params.put(PARAM_PASSWORD, auth.mPassword);

        // Create the date object necessary for Authorization Header.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        // GMT and Locale.US make the date text independent of the device's time zone and language,
        // so the server sees the same format from every device.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        final String date = sdf.format(Calendar.getInstance(Locale.US).getTime());

        // Construct Authorization header with date, params, and header values.
        int index = date.lastIndexOf("+");

        // lastIndexOf returns -1 when the formatted date has no '+', so the cut point becomes the
        // full length and finaldate equals date.
        if (index == -1) {
            index = date.length();
        }

        final String finaldate = date.substring(0, index);

        // With grant_type, password and username the result has the form
        // "POST&/v2/oauth2/token&grant_type=password&password=…&username=…&Content-Type:application%2Fx-www-form-urlencoded%3B+charset%3D%22utf-8%22&Date:"
        // followed by the encoded date.
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append("POST");
        stringToSign.append("&").append(API_VERSION_2);
        stringToSign.append(OAUTH_TOKEN);
        stringToSign.append("&").append(generateParamsString(params));
        stringToSign.append("&").append(urlEncode(HEADER_CONTENT_TYPE));
        stringToSign.append(":").append(urlEncode(FORM_URLENCODED));
        stringToSign.append("&").append(HEADER_DATE).append(":").append(urlEncode(date));

        LogUtil.d("URLENCODE", "string to sign generated");

        // The value reads "BCS <appId>:<digest>", where the digest is CryptUtil.sha1 of the string
        // to sign with the app secret as key.
        StringBuilder authorizationValue = new StringBuilder();
        authorizationValue.append("BCS ").append(TurnkeyConfig.getAppId(sContext));
        authorizationValue.append(":").append(CryptUtil.sha1(stringToSign.toString(), TurnkeyConfig.getAppSecret(sContext)));

        StringBuilder urlBuild = new StringBuilder();

        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(OAUTH_TOKEN);

        Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, "Success Response: " + response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG, "Error Response code: " + error.networkResponse.statusCode);
                }
            }
        };

        // The anonymous subclass supplies the signed headers and returns the form fields from
        // getParams, which Volley form-encodes into the POST body.
        JsonReaderRequest request = new JsonReaderRequest(Request.Method.POST, urlBuild.toString(), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);
                map.put(HEADER_DATE, finaldate);
                map.put(HEADER_AUTORIZATION, authorizationValue.toString());
                return map;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public JsonReader readJson(JsonReader reader) throws Exception {
                return null;
            }

        };

        // 300000 ms is a five-minute timeout; zero retries and a zero backoff multiplier mean one
        // attempt only.
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 0));
        request.setTag(OAUTH_TOKEN);
        mRequestQueue.add(request);
        return false;
    }

    /**
     * Volley's cancelAll(Object) compares tags by reference, so the caller must pass the same
     * object given to setTag; the string constants used as tags satisfy this.
     */
    public void cancelRequest(String tag) {

        LogUtil.d(TAG, "Cancelling " + tag + " network request.");

        mRequestQueue.cancelAll(tag);

    }

    /**
     * Fetches the user profile with a GET. readJson hands the body to ParserHelper.parseProfile
     * and then posts ACTION_REFRESH_PROFILE_FINISH on the application bus. The error listener
     * posts the same action, so waiting code receives it whether the request succeeds or fails.
     */
    public void getProfile() {

        StringBuilder urlBuild = new StringBuilder();

        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(PROFILE);

        LogUtil.d(TAG, "getProfile request " + urlBuild.toString());

        Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {

                LogUtil.d(TAG, "getProfile Success Response:");

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                checkResponseError(error);

                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG, "getProfile Error Response code: " + error.networkResponse.statusCode);
                }

                // Signals that the profile request finished, including the case of error
                Intent refreshView = new Intent("com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH");
                LorladorApplication.postBusMessage(refreshView);
            }
        };

        // Unlike getDirectory and getPhotos, no cache lookup precedes this request; it is always
        // queued.
        LorladorGetRequest request = new LorladorGetRequest(urlBuild.toString(), listener, errorListener) {

            @Override
            public JsonReader readJson(JsonReader reader) throws InterruptedException {
                ParserHelper.parseProfile(reader, sContext);
                Intent refreshView = new Intent("com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH");
                LorladorApplication.postBusMessage(refreshView);
                return reader;
            }
        };

        request.setTag(PROFILE);
        mRequestQueue.add(request);

    }

    /**
     * Fetches the account profile and passes the body to ParserHelper.parseUserContentUrl; no
     * completion signal is sent on either outcome, and failures are only logged.
     */
    public void getUserContentUrl() {
        StringBuilder urlBuild = new StringBuilder();
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(ACCOUNT_PROFILE);

        Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, "getUserContentUrl Success Response");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG, "getUserContentUrl Error Response code: " + error.networkResponse.statusCode);
                }
            }
        };

        LorladorGetRequest request = new LorladorGetRequest(urlBuild.toString(), listener, errorListener) {
            @Override
            public JsonReader readJson(JsonReader reader) throws InterruptedException {
                ParserHelper.parseUserContentUrl(reader, sContext);
                return reader;
            }
        };

        request.setTag(ACCOUNT_PROFILE);
        mRequestQueue.add(request);
    }

    /**
     * Lists one folder, or the root, and stores the result through ParserHelper. A cache entry
     * that is still fresh skips the network unless forceRefresh is set. Every path ends by
     * broadcasting ACTION_REFRESH_FILE_STRUCTURE_FINISH with the parent id as extra: from the
     * success listener, from the error listener, or at once on a cache hit.
     */
    public void getDirectory(boolean forceRefresh, final String absoluteParentPathId, final long timestamp) {

        StringBuilder urlBuild = new StringBuilder();

        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(FOLDERS);

        // Null and empty both mean the root and give ".../v2/folders/?hidden=hide"; any other id
        // is appended as is, with no slash added, so "/a1" gives ".../v2/folders/a1?hidden=hide".
        if (absoluteParentPathId == null || absoluteParentPathId.equals("")) {
            urlBuild.append("/"); // top level, root
        } else {
            urlBuild.append(absoluteParentPathId);
        }

        // The complete URL, query included, serves below as the cache key and the request tag, so
        // a different parent id means a separate cache entry.
        urlBuild.append("?").append(PARAM_HIDDEN).append("=").append("hide");

        Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, "getDirectory Success Response");

                // Notifies that the file structure was refreshed
                Intent refreshFileStructure = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
                // The extra lets receivers tell which folder's refresh finished, since several may
                // be in flight.
                refreshFileStructure.putExtra("absolute_parent_path", absoluteParentPathId);
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshFileStructure);

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkResponseError(error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG, "getDirectory Error Response code: " + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG, "getDirectory Error Response code: " + error.getMessage());
                    }
                }
                // Notifies that the request finished, including the case of error
                Intent refreshFileStructure = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
                refreshFileStructure.putExtra("absolute_parent_path", absoluteParentPathId);
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshFileStructure);
            }
        };

        LorladorGetRequest request = new LorladorGetRequest(urlBuild.toString(), listener, errorListener) {
            @Override
            public JsonReader readJson(JsonReader reader) throws IOException {
                // The same timestamp reaches both the parser and the database call that follows,
                // so a caller must pass one value for the whole refresh.
                ParserHelper.parseDirectory(reader, absoluteParentPathId, timestamp, sContext);
                LogUtil.d(TAG, "getDirectory done parsing.");
                NewInfraLorladorDatabase.getInstance(sContext).deleteFileWithPathAfterTime(absoluteParentPathId, timestamp);
                return reader;
            }
        };

        // Volley's Cache.Entry.isExpired compares the entry's ttl with the current time; a missing
        // entry is treated as expired.
        Cache.Entry ce = mRequestQueue.getCache().get(urlBuild.toString());
        boolean bExpired = true;

        if (ce != null) {
            bExpired = mRequestQueue.getCache().get(urlBuild.toString()).isExpired();
        }

        // forceRefresh, a missing entry, or an expired entry each lead to the network. For
        // example, forceRefresh false with a fresh entry takes the else branch and sends no
        // request.
        if (forceRefresh || ce == null || bExpired) { // Information is not in Cache or has expired
            // The stale entry is removed before queueing, so Volley cannot answer from it and must
            // fetch again; setShouldCache(true) then stores the new response.
            mRequestQueue.getCache().remove(urlBuild.toString());
            request.setTag(urlBuild.toString());
            request.setShouldCache(true); // Request the server for fresh items
            mRequestQueue.add(request);
        } else {
            // A cache hit still broadcasts the finish action, so waiting UI stops its progress
            // state just as it would after a network load.
            Intent refreshFileStructure = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
            refreshFileStructure.putExtra("absolute_parent_path", absoluteParentPathId);
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshFileStructure);
        }
    }

    /**
     * Generates a parameter string for a request
     *
     * @param params
     *            Parameters needed to for request
     * @return The parameter string for the endpoint request
     * @throws UnsupportedEncodingException
     */
    public String generateParamsString(Map params) throws UnsupportedEncodingException {
        // Returns null for a null map. Keys are written as is and only values are URL-encoded; for
        // example {"username": "a b", "grant_type": "password"} becomes
        // "grant_type=password&username=a+b".
        String query = null;

        if (params != null) {
            final StringBuilder paramsString = new StringBuilder();
            // TreeSet orders keys by natural String order, so the output does not depend on
            // HashMap iteration order; authenticate relies on this for a repeatable string to
            // sign.
            final TreeSet<String> keys = new TreeSet(params.keySet());

            for (final String key : keys) {
                final Object value = params.get(key);
                // A List value writes the key once per element, for example {"id": ["1","2"]}
                // gives "id=1&id=2".
                if (value instanceof List) {
                    List<String> list = (List) value;
                    for (String v : list) {
                        paramsString.append(key).append("=").append(urlEncode(v)).append("&");
                    }
                } else {
                    // Every other value is written through toString, so each value in the map must
                    // be non-null.
                    paramsString.append(key).append("=").append(urlEncode(value.toString())).append("&");
                }
            }

            // Strips the trailing '&'; at least one pair must have been written before this point,
            // since the check reads the last character.
            if (paramsString.charAt(paramsString.length() - 1) == '&') {
                paramsString.deleteCharAt(paramsString.length() - 1);
            }

            query = paramsString.toString();
        }

        return query;
    }

    /**
     * URL-encodes a string with the standard URLEncoder and additionally escapes "*" as "%2A".
     *
     * @param s
     *            String to be encoded
     * @return new string with replaced URL values
     * @throws UnsupportedEncodingException
     */
    private String urlEncode(String s) throws UnsupportedEncodingException {
        // URLEncoder leaves '*' unescaped and turns spaces into '+'; the replace step changes "a*b
        // c" from "a*b+c" into "a%2Ab+c".
        return URLEncoder.encode(s, "UTF-8").replace("*", "%2A");
    }

    /**
     * Logs the error message contained in a failed response. Responses with status code 402
     * are parsed as OTL errors, all others as regular JSON errors.
     *
     * @param volleyError
     */
    private void checkResponseError(VolleyError volleyError) {
        // Acts only when the error carries an HTTP response; timeouts and connection failures have
        // no networkResponse and produce no log here.
        if (volleyError != null && volleyError.networkResponse != null) {
            NewInfraLorladorResponse response;
            String errorStream;
            // Status 402 is parsed by parseOTLError and every other status by parseJsonError; both
            // receive the body decoded with the platform default charset, which is UTF-8 on
            // Android.
            if (volleyError.networkResponse.statusCode == 402) {
                response = new NewInfraLorladorResponse();
                errorStream = new String(volleyError.networkResponse.data);
                ParserHelper.parseOTLError(response, errorStream);

                if (response != null && response.mError != null) {
                    LogUtil.w(TAG, response.mError.mErrorMessage);
                }
            } else {
                response = new NewInfraLorladorResponse();
                errorStream = new String(volleyError.networkResponse.data);
                ParserHelper.parseJsonError(response, errorStream);

                if (response.mError != null) {
                    LogUtil.w(TAG, response.mError.mErrorMessage);
                } else {
                    // Falls back to the raw body when the parser found no structured error.
                    LogUtil.w(TAG, errorStream);
                }
            }
        }
    }

    /**
     * This methods checks in the cache is the item requested is available and returns it from cache otherwise it submits the request to the server.
     *
     * @param request
     *            the request to be used in the cache
     * @param refreshViewAction
     *            the name of the action to be used in the intent if the information is returned from cache.
     *
     */
    void addGetRequestToQueueWithCache(boolean forceRefresh, final LorladorGetRequest request, String refreshViewAction) {

        // Runs the same cache check as getDirectory, but keyed by the request's own URL, and sends
        // the caller's action on a cache hit. The request should not already carry a tag, because
        // its URL is set as the tag here.
        Cache.Entry ce = mRequestQueue.getCache().get(request.getUrl());
        LogUtil.d("ReqestCache", "Found request: " + ce);
        boolean bExpired = true;

        if (ce != null) {
            bExpired = mRequestQueue.getCache().get(request.getUrl()).isExpired();
            LogUtil.d("ReqestCache", "Found request: " + ce + " and it's expired? " + bExpired);
        }

        // Same decision as getDirectory: forceRefresh, a missing entry or an expired entry removes
        // the entry and queues the request with caching on; otherwise nothing is sent.
        if (forceRefresh || ce == null || bExpired) { // Information is not in Cache or has expired
            mRequestQueue.getCache().remove(request.getUrl());
            request.setTag(request.getUrl());
            request.setShouldCache(true); // Request the server for fresh items
            mRequestQueue.add(request);
        } else {
            // Updates the view with content read from cache
            Intent refreshView = new Intent(refreshViewAction);
            // This broadcast carries no extras, unlike the finish intents sent from request
            // callbacks.
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshView);
        }
    }

    /**
     * Base for the app's API requests. It adds the common headers, records quota headers from each
     * response, and reports 401 errors as an expired session. It is an inner class, so it reads
     * the outer static context.
     */
    public class LorladorRequest extends JsonReaderRequest {

        public LorladorRequest(int method, String url, Listener<JsonReader> listener, ErrorListener errorListener) {
            super(method, url, listener, errorListener);

            // 30000 ms timeout with zero retries; the multiplier has no effect without a retry.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {

            String appVersion = "UNKNOWN";

            try {
                // The versionName of the installed package; a failed lookup leaves the header
                // value "UNKNOWN".
                PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            final Map<String, String> map = new HashMap<>();

            String accessToken = getAuthorizationHeaderValue();

            // When no access token is stored, getAuthorizationHeaderValue returns null, and that
            // null is stored under Authorization.
            map.put(HEADER_AUTORIZATION, accessToken);
            map.put(HEADER_USER_AGENT, String.format(USER_AGENT_STRING, LorladorUtil.getSDKVersion(), LorladorUtil.getDeviceName(), appVersion));
            // Accept-Language is built from the locale of the current resources configuration, so
            // it follows the device language.
            map.put(HEADER_ACCEPT_LANGUAGE, LocaleUtils.generateAcceptLanguageHeader(sContext.getResources().getConfiguration().locale));
            return map;
        }

        /**
         * Combines the stored token type, with its first letter capitalised, and the access token;
         * for example type "bearer" and token "abc" give "Bearer abc". Returns null when no token
         * is stored.
         */
        public String getAuthorizationHeaderValue() {
            ApplicationPreferences prefs = new ApplicationPreferences(sContext);
            String accessToken = prefs.getAccessToken();
            String s = null;
            if (accessToken != null) {
                // When an access token exists, the stored token type must be non-null and
                // non-empty, because substring(0, 1) reads its first character.
                String tokenType = prefs.getTokenType().substring(0, 1).toUpperCase() + prefs.getTokenType().substring(1);
                s = String.format(AUTHORIZATION_STRING, tokenType, accessToken);
            }
            return s;
        }

        /**
         * Returns the reader unread; the anonymous subclasses in the outer class override this to
         * parse the body.
         */
        @Override
        public JsonReader readJson(JsonReader reader) throws Exception {
            return reader;
        }

        /**
         * Copies the storage limit and usage headers into preferences before the superclass parses
         * the body, so the quota values refresh on every response that carries them.
         */
        @Override
        protected Response<JsonReader> parseNetworkResponse(NetworkResponse response) {
            Map<String, String> responseHeaders = response.headers;
            ApplicationPreferences prefs = new ApplicationPreferences(sContext);

            String accountStorageLimit = responseHeaders.get(RESPONSE_HEADER_ACCOUNT_LIMIT);
            if (accountStorageLimit != null) {
                prefs.setAccountQuota(accountStorageLimit);
            }
            String accountStorageUsage = responseHeaders.get(RESPONSE_HEADER_ACCOUNT_USAGE);
            if (accountStorageUsage != null) {
                prefs.setAccountUsageString(accountStorageUsage);
            }
            return super.parseNetworkResponse(response);
        }

        /**
         * A 401 response triggers LorladorUtil.sessionExpired before the error is passed on
         * unchanged, so every API request shares this handling.
         */
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                LorladorUtil.sessionExpired(sContext);
            }
            return super.parseNetworkError(volleyError);
        }

    }

    /**
     * GET variant; every GET in the outer class uses it, so each gets the common headers and error
     * handling.
     */
    public class LorladorGetRequest extends LorladorRequest {

        public LorladorGetRequest(String url, Listener<JsonReader> listener, ErrorListener errorListener) {
            super(Method.GET, url, listener, errorListener);
        }

    }

    /**
     * POST variant with caller-supplied headers and form fields, and an optional raw body that
     * replaces the form encoding.
     */
    public class LorladorPostRequest extends LorladorRequest {

        private HashMap<String, String> mHeader;
        private HashMap<String, String> mParams;
        /**
         * False by default, so a POST sends only the headers in mHeader unless
         * setAddDefaultHeaders(true) is called before the request is sent.
         */
        private boolean addDefaultHeaders = false;
        private String postBody = null;

        public LorladorPostRequest(String url, HashMap<String, String> headers, HashMap<String, String> parameters, Response.Listener<JsonReader> listener,
                Response.ErrorListener errorListener) {
            super(Method.POST, url, listener, errorListener);
            mHeader = headers;
            mParams = parameters;
        }

        /**
         * When defaults are on, the common headers are added first and mHeader entries are merged
         * on top, so a header present in both takes mHeader's value.
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> defaultHeaders = new HashMap<>();
            if (addDefaultHeaders) {
                defaultHeaders = super.getHeaders();
            }
            if (mHeader != null) {
                defaultHeaders.putAll(mHeader);
            }
            return defaultHeaders;
        }

        /**
         * Volley's default getBody form-encodes this map; it is used only when no postBody was
         * set.
         */
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        public void setAddDefaultHeaders(boolean addDefaultHeaders) {
            this.addDefaultHeaders = addDefaultHeaders;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // The body text is converted with the platform default charset when a raw body was
            // set; otherwise the superclass builds the body from getParams.
            return postBody != null ? postBody.getBytes() : super.getBody();
        }

        public void setPostBody(String postBody) {
            this.postBody = postBody;
        }

    }

    /**
     * POSTs the given fields to a caller-supplied URL and stores access_token and token_type from
     * the JSON reply in ApplicationPreferences. getAuthorizationHeaderValue reads these later for
     * every LorladorRequest. The caller's listeners receive the outcome.
     */
    public void getLoginToken(String url, HashMap<String, String> queryParams, final Response.Listener<JsonReader> successListener,
            final Response.ErrorListener errorListener) {

        final ApplicationPreferences mPrefs = new ApplicationPreferences(sContext);

        // An empty header map with default headers left off means this request carries no
        // Authorization, User-Agent or Accept-Language header.
        LorladorPostRequest getTokenRequest = new LorladorPostRequest(url, new HashMap<String, String>(), queryParams, successListener, errorListener) {

            @Override
            public JsonReader readJson(JsonReader response) throws Exception {
                // Reads one top-level object, keeps the two token fields and skips all others, so
                // extra fields in the reply are ignored.
                try {
                    response.beginObject();

                    while (response.hasNext()) {
                        String name = response.nextName();

                        if (name.equals("access_token")) {
                            String resp = response.nextString();
                            mPrefs.setAccessToken(resp);
                            Log.d(TAG, "Access token received");
                        } else if (name.equals("token_type")) {
                            String resp = response.nextString();
                            mPrefs.setTokenType(resp);
                            Log.d(TAG, "Token Type is " + resp);
                        } else {
                            response.skipValue();
                        }
                    }
                    response.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }
        };

        mRequestQueue.add(getTokenRequest);
    }



    /**
     * Asks the server to translate an error code and posts the resulting message on the
     * application bus; failures are only logged.
     */
    public void getErrorMessage(final String errorCode) {
        StringBuilder urlBuild = new StringBuilder();
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(ERROR_CODE_TRANSLATION).append("?code=").append(errorCode);

        Response.Listener<JsonReader> successListener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, " GetErrorMessage Success Response");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d(TAG, "GetErrorMessage Error Response code: " + error);
            }
        };

        LorladorGetRequest getErrorMessage = new LorladorGetRequest(urlBuild.toString(), successListener, errorListener) {
            @Override
            public JsonReader readJson(JsonReader reader) throws IOException {
                Map<String, String> errorMap = ParserHelper.getErrorMessage(reader, errorCode);
                // Posts the entry for errorCode from the parsed map; if the reply lacks that code,
                // the posted message is null.
                LorladorApplication.postBusMessage(errorMap.get(errorCode));
                return reader;
            }
        };

        // The reply is not stored in the Volley cache, so each call reaches the server.
        getErrorMessage.setShouldCache(false);
        mRequestQueue.add(getErrorMessage);
    }

    /**
     * Fetches the action history for a given version and stores it through ParserHelper. It then
     * broadcasts ACTION_REFRESH_PHOTOS_FINISH, the same action getPhotos uses, on both success and
     * failure.
     */
    public void getMetaActionHistory(final String version) {

        StringBuilder urlBuild = new StringBuilder();
        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(META_VIEW_ACTION_HISTORY);
        urlBuild.append("?").append(VERSION).append("=").append(version);

        Listener<JsonReader> listener = new Listener<JsonReader>() {

            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, "Meta History Success Response: " + response.toString());

            }
        };

        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                LogUtil.d(TAG, "The error is " + error);
                checkResponseError(error);
                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG, "Meta History Error Response code: " + error.networkResponse.statusCode);
                }

                // Notifies that the request finished, including the case of error
                Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
                LogUtil.d(TAG, "sending broadcast");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshView);
            }
        };

        LorladorGetRequest getMetaActionHistory = new LorladorGetRequest(urlBuild.toString(), listener, errorListener) {

            @Override
            public JsonReader readJson(JsonReader reader) throws Exception {
                LogUtil.d(TAG, " Read json is called ");
                String mErrorMsg = ParserHelper.parseMetaActionHistory(reader, sContext, version);

                Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");

                // The extra is set only when the parser returns an error message, so receivers can
                // tell a parsed error from a plain success.
                if (mErrorMsg != null) {
                    refreshView.putExtra("meta_history_error", mErrorMsg);
                }

                LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshView);

                return reader;
            }
        };

        getMetaActionHistory.setShouldCache(false);
        mRequestQueue.add(getMetaActionHistory);

    }

    /**
     * POSTs one event hit to the Google Analytics collect endpoint, with an optional event action.
     * The body is sent raw, and the common API headers are left off.
     */
    public void sendGoogleAnalytics(String eventAction) {
        StringBuilder urlBuild = new StringBuilder();
        StringBuilder postBodyString = new StringBuilder();

        urlBuild.append(GOOGLE_ANALYTICS_HOST).append(GA_COLLECT_ENDPOINT);

        String appName = sContext.getString(R.string.app_name);
        // The fixed fields set protocol version 1, hit type event, the event category, data source
        // and app name; cid is a new random UUID on every call, so no client id is kept between
        // events.
        postBodyString.append("v=1&tid=UA-00000000-0&t=event&ec=User_Acct_Flow&ds=android&an=").append(appName).append("&av=").append("4.25.5")
                .append("&cid=").append(UUID.randomUUID().toString());

        if (eventAction != null) {
            postBodyString.append("&ea=").append(eventAction);
        }

        LogUtil.d(TAG, "The post body for google analytics is " + postBodyString);

        Listener<JsonReader> listener = new Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, "Analytics sent: " + response.toString());
            }
        };

        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                checkResponseError(error);

                if (error != null && error.networkResponse != null) {
                    LogUtil.d(TAG, "Failed to send analytics: " + error.networkResponse.statusCode);
                }
            }
        };

        // Null headers and params are fine here: getHeaders skips a null map, and the raw body set
        // below is used instead of form fields.
        LorladorPostRequest gAnalyticsPostRequest = new LorladorPostRequest(urlBuild.toString(), null, null, listener, errorListener);
        gAnalyticsPostRequest.setAddDefaultHeaders(false);
        gAnalyticsPostRequest.setPostBody(postBodyString.toString());
        gAnalyticsPostRequest.setShouldCache(false);

        mRequestQueue.add(gAnalyticsPostRequest);
    }

    /**
     * Delegates with a null local path and download type 0.
     */
    public void getPhotos(boolean forceRefresh, final String albumId, final long timestamp) {
        getPhotos(forceRefresh, albumId, timestamp, null, 0);
    }

    /**
     * Fetches all photo metadata items with media metadata included. readJson stores them through
     * ParserHelper, makes the database call for the "photo" folder with the same timestamp, and
     * broadcasts ACTION_REFRESH_PHOTOS_FINISH. The error listener broadcasts the same action on
     * failure.
     */
    public void getPhotos(boolean forceRefresh, final String albumId, final long timestamp, final String localpath, int downloadType) {

        StringBuilder urlBuild = new StringBuilder();

        urlBuild.append(getHost()).append(API_VERSION_2);
        urlBuild.append(METAFOLDER).append("/photos/");
        urlBuild.append("all?media-metadata=true");

        Response.Listener<JsonReader> listener = new Response.Listener<JsonReader>() {
            @Override
            public void onResponse(JsonReader response) {
                LogUtil.d(TAG, "getPhotos Success Response");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                checkResponseError(error);

                if (error != null) {
                    if (error.networkResponse != null) {
                        LogUtil.d(TAG, "getPhotos Error Response code: " + error.networkResponse.statusCode);
                    } else {
                        LogUtil.d(TAG, "getPhotos Error Response code: " + error.getMessage());
                    }

                }

                // Notifies that the request finished, including the case of error
                Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshView);

            }
        };

        LorladorGetRequest request = new LorladorGetRequest(urlBuild.toString(), listener, errorListener) {
            @Override
            public JsonReader readJson(JsonReader reader) throws IOException {
                // The timestamp passed here is the same one given to the database call below, so
                // one refresh uses one value throughout.
                ParserHelper.parseMetaItems(reader, timestamp, "/photos/", sContext);
                NewInfraLorladorDatabase.getInstance(sContext).deleteFileWithMetaFolderAfterTime("photo", timestamp);
                Intent refreshView = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(refreshView);
                return reader;
            }
        };

        // The cache helper decides between a network fetch and an immediate finish broadcast for a
        // still-fresh cached reply.
        addGetRequestToQueueWithCache(forceRefresh, request, "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");

    }

    /**
     * Resolves the base URL in three steps, each overriding the one before: the HOST constant,
     * then a non-empty TurnkeyConfig API URL, then a non-empty server URL from preferences. For
     * example, a stored server URL wins even when TurnkeyConfig also has a value.
     */
    public String getHost() {
        String host = HOST;
        if (TurnkeyConfig.getAPIurl(sContext) != null && !TurnkeyConfig.getAPIurl(sContext).isEmpty()) {
            host = TurnkeyConfig.getAPIurl(sContext);
        }
        // A server URL stored in the preferences overrides the configured host
        ApplicationPreferences prefs = new ApplicationPreferences(sContext);
        String serverUrl = prefs.getServerUrl();
        if (serverUrl != null && !serverUrl.isEmpty()) {
            host = serverUrl;
        }
        return host;
    }

}
