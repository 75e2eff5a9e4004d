/*
 * Keeps the app's session, quota, transfer, camera, contacts, photo paging, sort, passcode and
 * rating settings as typed values in one private SharedPreferences file. Each getter reads its key
 * with a default that stands for "not set": null, 0, -1, false, or a default from TurnkeyConfig.
 * Each setter writes through a small helper that applies one edit. Quota and usage are stored as
 * decimal strings and parsed to long on request. The mlistener field turns changes to those two
 * keys into local broadcasts, but only after a caller registers it. clear() wipes everything
 * except the server URL.
 */
package com.lorlador.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;

/**
 * The app's stored settings and session, kept in one private SharedPreferences file. Each value
 * has one key; where a getter and a setter of the same value have different names they use the
 * same key.
 */
public class ApplicationPreferences {
	@SuppressWarnings("unused")
	private static final String TAG = ApplicationPreferences.class.getSimpleName();

	/**
	 * The file name and every key string below are what stored values are found by, so renaming
	 * one makes values already on the device unreadable under the new name.
	 */
	private static final String PREFS_NAME = "lorlador_preferences";

	// Session / account
	private static final String KEY_ACCESS_TOKEN = "access_token";
	/**
	 * Only the access token and token type are read back to decide the session; the other account
	 * keys are display data written at sign-in.
	 */
	private static final String KEY_TOKEN_TYPE = "token_type";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_NAME = "name";
	private static final String KEY_SERVER_URL = "server_url";
	private static final String KEY_USER_CONTENT_DOMAIN = "user_content_domain";
	private static final String KEY_COOKIE_NAME = "cookie_name";
	private static final String KEY_MEMBER_SINCE = "member_since";

	// Quota / plan
	private static final String KEY_ACCOUNT_QUOTA = "account_quota";
	private static final String KEY_ACCOUNT_USAGE = "account_usage";
	private static final String KEY_ACCOUNT_OTL = "account_otl";
	private static final String KEY_ACCOUNT_PLAN_TYPE = "account_plan_type";
	private static final String KEY_ACCOUNT_STATE = "account_state";
	private static final String KEY_ACCOUNT_USER_STANDING_ID = "account_user_standing_id";
	private static final String KEY_ACCOUNT_USER_STANDING_NAME = "account_user_standing_name";
	private static final String KEY_DAYS_LEFT = "days_left";
	private static final String KEY_ACCOUNT_WARNING = "account_warning";
	private static final String KEY_SECONDS_REMAINING = "seconds_remaining";
	private static final String KEY_CTA_TEXT = "cta_text";
	private static final String KEY_CTA_VALUE = "cta_value";

	// Analytics / debug
	private static final String KEY_ANALYTICS_PARTNER_ID = "analytics_partner_id";
	private static final String KEY_ANALYTICS_USER_ID = "analytics_user_id";
	private static final String KEY_ANALYTICS_ACCOUNT_ID = "analytics_account_id";
	private static final String KEY_LORLADOR_ANALYTICS_ON = "lorlador_analytics_on";
	private static final String KEY_DEBUG_LOGGING = "debug_logging";

	// Transfers
	private static final String KEY_ONLY_UPLOAD_ON_WIFI = "only_upload_on_wifi";
	private static final String KEY_ONLY_DOWNLOAD_ON_WIFI = "only_download_on_wifi";
	private static final String KEY_FILE_TRANSFER_NOTIFICATIONS = "file_transfer_notifications";
	private static final String KEY_UPLOAD_RETRY_TIMER = "upload_retry_timer";
	private static final String KEY_DOWNLOAD_RETRY_TIMER = "download_retry_timer";

	// Camera
	private static final String KEY_CAMERA_CONNECTED = "camera_connected";
	private static final String KEY_UPLOAD_EXISTING = "upload_existing";
	private static final String KEY_CAMERA_UPLOAD_SINCE_TIME = "camera_upload_since_time";
	private static final String KEY_SHOW_AUTO_BACKUP_REMINDER = "show_auto_backup_reminder";

	// Contacts
	private static final String KEY_CONTACTS_BACKUP_TIMESTAMP = "contacts_backup_timestamp";
	private static final String KEY_CONTACTS_BACKUP_ENABLED = "contacts_backup_enabled";

	// In-app messages
	private static final String KEY_DISPLAY_IN_APP_MESSAGES = "display_in_app_messages";
	private static final String KEY_IN_APP_MSG_ACTIVE = "in_app_msg_active";

	// Photos / thumbnails
	private static final String KEY_PHOTOS_START_ID = "photos_start_id";
	private static final String KEY_PHOTOS_PAGINATION_COMPLETE = "photos_pagination_complete";
	private static final String KEY_META_HIST_VERSION = "meta_hist_version";
	private static final String KEY_THUMBNAIL_CURSOR_POSITION = "thumbnail_cursor_position";
	private static final String KEY_THUMBNAIL_PREFETCH_COMPLETE = "thumbnail_prefetch_complete";

	// Sort types
	private static final String KEY_FAVORITES_SORT_TYPE = "favorites_sort_type";
	private static final String KEY_DOWNLOADS_SORT_TYPE = "downloads_sort_type";
	private static final String KEY_MY_INFINITE_DRIVE_SORT_TYPE = "my_infinite_drive_sort_type";
	private static final String KEY_MUSIC_SORT_TYPE = "music_sort_type";
	private static final String KEY_PHOTO_SORT_TYPE = "photo_sort_type";

	// Passcode
	private static final String KEY_PASSCODE_LOCK = "passcode_lock";

	// App rater
	private static final String KEY_DONT_SHOW_RATING_AGAIN = "dont_show_rating_again";
	private static final String KEY_APP_LAUNCH_COUNT = "app_launch_count";
	private static final String KEY_NO_THANKS_COUNT = "no_thanks_count";
	private static final String KEY_APP_FIRST_LAUNCH_DATE = "app_first_launch_date";

	/**
	 * First rung of the retry ladder in ServiceRetryReceiver; a reset timer starts there again.
	 */
	private static final long DEFAULT_RETRY_TIMER = 30000L;

	/**
	 * Kept for the listener, which needs a Context to check the limit and to reach the
	 * LocalBroadcastManager.
	 */
	private final Context mContext;
	/**
	 * Android returns the same SharedPreferences object for the same file name within a process,
	 * so several ApplicationPreferences instances share one in-memory map.
	 */
	private final SharedPreferences mPrefs;

	/**
	 * Sends ACTION_OVER_THE_LIMIT or ACTION_WITHIN_LIMIT on the local broadcast manager when the
	 * stored quota or usage changes, so a registered alert can follow the account's state.
	 */
	public final SharedPreferences.OnSharedPreferenceChangeListener mlistener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Any other key, including a null key, is ignored, so only quota and usage writes send
			// a broadcast.
			if (KEY_ACCOUNT_QUOTA.equals(key) || KEY_ACCOUNT_USAGE.equals(key)) {
				Intent intent;
				// The listener runs after the new value is in memory, so the check sees the quota
				// or usage that was just written.
				if (LorladorUtil.isOverOTLCheckPoint(mContext)) {
					intent = new Intent(LorladorActions.ACTION_OVER_THE_LIMIT);
				} else {
					intent = new Intent(LorladorActions.ACTION_WITHIN_LIMIT);
				}
				// A local broadcast reaches only receivers registered in this app's process.
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		}
	};

	public ApplicationPreferences(Context context) {
		mContext = context;
		// MODE_PRIVATE limits the file to this app.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * SharedPreferences holds registered listeners only weakly, so the caller must keep a
	 * reference. mlistener stays alive as a field for as long as this object does.
	 */
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Pass the same instance that was registered, otherwise nothing is removed.
	 */
	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Removes every stored value except the server URL: the host the app talks to is not part of
	 * the session, so the next sign-in goes to the same server.
	 */
	public void clear() {
		// Read before the editor is cleared, because clear() erases the URL together with
		// everything else.
		String serverUrl = getServerUrl();
		// An editor applies clear() before its puts, whatever order they are called in, so the URL
		// put below survives the wipe.
		SharedPreferences.Editor editor = mPrefs.edit().clear();
		// With no stored URL nothing is put back, and the file ends up empty.
		if (serverUrl != null) {
			editor.putString(KEY_SERVER_URL, serverUrl);
		}
		// apply() updates memory at once and writes to disk in the background, so a read right
		// after clear() already sees the wiped state.
		editor.apply();
	}

	/**
	 * Each put helper opens its own editor and applies one key. Two setter calls in a row are
	 * therefore two separate writes, not one atomic change.
	 */
	private void putString(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	private void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}

	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	private void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).apply();
	}

	/**
	 * Parses a stored decimal string such as "1073741824"; 0 when it is missing or not a number.
	 */
	private long getLongFromString(String key) {
		// Missing key: null is returned here and turned into 0 below.
		String value = mPrefs.getString(key, null);
		if (value == null) {
			return 0;
		}
		try {
			// Trimming lets " 1024 " parse to 1024. "12.5", "abc" or "99999999999999999999" (above
			// Long.MAX_VALUE) all throw and end as 0.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ========================================
	// SESSION / ACCOUNT
	// ========================================

	/**
	 * Null means signed out.
	 */
	public String getAccessToken() {
		// Default null, matching the signed-out meaning once clear() has removed the key.
		return mPrefs.getString(KEY_ACCESS_TOKEN, null);
	}

	public void setAccessToken(String accessToken) {
		putString(KEY_ACCESS_TOKEN, accessToken);
	}

	public String getTokenType() {
		return mPrefs.getString(KEY_TOKEN_TYPE, null);
	}

	public void setTokenType(String tokenType) {
		putString(KEY_TOKEN_TYPE, tokenType);
	}

	public String getEmail() {
		return mPrefs.getString(KEY_EMAIL, null);
	}

	public void setEmail(String email) {
		putString(KEY_EMAIL, email);
	}

	public String getUserName() {
		return mPrefs.getString(KEY_USER_NAME, null);
	}

	public void setUserName(String userName) {
		putString(KEY_USER_NAME, userName);
	}

	public String getName() {
		return mPrefs.getString(KEY_NAME, null);
	}

	public void setName(String name) {
		putString(KEY_NAME, name);
	}

	/**
	 * Null when none is stored; the callers then use the configured API URL.
	 */
	public String getServerUrl() {
		return mPrefs.getString(KEY_SERVER_URL, null);
	}

	public void setServerUrl(String serverUrl) {
		putString(KEY_SERVER_URL, serverUrl);
	}

	public String getUserContentDomain() {
		return mPrefs.getString(KEY_USER_CONTENT_DOMAIN, null);
	}

	public void setUserContentDomain(String userContentDomain) {
		putString(KEY_USER_CONTENT_DOMAIN, userContentDomain);
	}

	public void setCookieName(String cookieName) {
		putString(KEY_COOKIE_NAME, cookieName);
	}

	public void setMemberSince(long memberSince) {
		putLong(KEY_MEMBER_SINCE, memberSince);
	}

	// ========================================
	// QUOTA / PLAN
	// ========================================

	/**
	 * The storage limit in bytes, as the decimal string it was stored as.
	 */
	public String getAccountQuota() {
		return mPrefs.getString(KEY_ACCOUNT_QUOTA, null);
	}

	public void setAccountQuota(String accountQuota) {
		// With mlistener registered, this write triggers an over-limit or within-limit broadcast.
		putString(KEY_ACCOUNT_QUOTA, accountQuota);
	}

	public long getAccountQuotaInLong() {
		// For example, "1073741824" gives 1073741824. A missing or malformed value gives 0, the
		// same as an empty quota.
		return getLongFromString(KEY_ACCOUNT_QUOTA);
	}

	/**
	 * The storage used in bytes, as the decimal string it was stored as.
	 */
	public String getAccountUsageString() {
		return mPrefs.getString(KEY_ACCOUNT_USAGE, null);
	}

	public void setAccountUsageString(String accountUsage) {
		// Stored under the usage key, so with mlistener registered this also triggers the limit
		// broadcast.
		putString(KEY_ACCOUNT_USAGE, accountUsage);
	}

	public long getAccountUsageInLong() {
		// Parsed the same way as the quota: missing or unparsable gives 0.
		return getLongFromString(KEY_ACCOUNT_USAGE);
	}

	public boolean getAccountOTL() {
		// Default false until a value has been stored.
		return mPrefs.getBoolean(KEY_ACCOUNT_OTL, false);
	}

	public void setAccountOTL(boolean otl) {
		putBoolean(KEY_ACCOUNT_OTL, otl);
	}

	public String getAccountPlanType() {
		return mPrefs.getString(KEY_ACCOUNT_PLAN_TYPE, null);
	}

	public void setAccountPlanType(String planType) {
		putString(KEY_ACCOUNT_PLAN_TYPE, planType);
	}

	public String getAccountState() {
		return mPrefs.getString(KEY_ACCOUNT_STATE, null);
	}

	public void setAccountState(String accountState) {
		putString(KEY_ACCOUNT_STATE, accountState);
	}

	public int getAccountUserStandingId() {
		// Default 0 is an id that LorladorConstants.UserStanding.getValue maps to no standing, so
		// an unset value reads as good standing.
		return mPrefs.getInt(KEY_ACCOUNT_USER_STANDING_ID, 0);
	}

	public String getAccountUserStandingName() {
		return mPrefs.getString(KEY_ACCOUNT_USER_STANDING_NAME, null);
	}

	/**
	 * Null when there is no countdown.
	 */
	public String getDaysLeft() {
		return mPrefs.getString(KEY_DAYS_LEFT, null);
	}

	public boolean accountWarning() {
		return mPrefs.getBoolean(KEY_ACCOUNT_WARNING, false);
	}

	/**
	 * -1 means no grace period.
	 */
	public long getSecondsRemaining() {
		// The default -1 lies outside any real count of seconds, which is what lets it mean "no
		// grace period".
		return mPrefs.getLong(KEY_SECONDS_REMAINING, -1);
	}

	public void setSecondsRemaining(long secondsRemaining) {
		putLong(KEY_SECONDS_REMAINING, secondsRemaining);
	}

	public String getCTAText() {
		return mPrefs.getString(KEY_CTA_TEXT, null);
	}

	public void setCTAText(String ctaText) {
		putString(KEY_CTA_TEXT, ctaText);
	}

	public String getCTAValue() {
		return mPrefs.getString(KEY_CTA_VALUE, null);
	}

	public void setCTAValue(String ctaValue) {
		putString(KEY_CTA_VALUE, ctaValue);
	}

	// ========================================
	// ANALYTICS / DEBUG
	// ========================================

	public String getAnalyticsPartnerId() {
		return mPrefs.getString(KEY_ANALYTICS_PARTNER_ID, null);
	}

	public void setAnalyticsPartnerId(String partnerId) {
		putString(KEY_ANALYTICS_PARTNER_ID, partnerId);
	}

	public String getAnalyticsUserId() {
		return mPrefs.getString(KEY_ANALYTICS_USER_ID, null);
	}

	public void setAnalyticsUserId(String userId) {
		putString(KEY_ANALYTICS_USER_ID, userId);
	}

	public String getsAnalyticsAccountId() {
		return mPrefs.getString(KEY_ANALYTICS_ACCOUNT_ID, null);
	}

	public void setAnalyticsAccountId(String accountId) {
		putString(KEY_ANALYTICS_ACCOUNT_ID, accountId);
	}

	/**
	 * Until the admin switch is used, the configured analytics setting applies.
	 */
	public boolean isLorladorAnalyticsOn() {
		// The TurnkeyConfig default is evaluated on every call but used only while the key is
		// absent. Once setLorladorAnalyticsOn has stored a value, that value wins until clear().
		return mPrefs.getBoolean(KEY_LORLADOR_ANALYTICS_ON, TurnkeyConfig.allowAnalytics(mContext));
	}

	public void setLorladorAnalyticsOn(boolean on) {
		putBoolean(KEY_LORLADOR_ANALYTICS_ON, on);
	}

	public boolean isDebugLogginOn() {
		// Off unless it has been set.
		return mPrefs.getBoolean(KEY_DEBUG_LOGGING, false);
	}

	public void setDebugLoggin(boolean on) {
		putBoolean(KEY_DEBUG_LOGGING, on);
	}

	// ========================================
	// TRANSFERS
	// ========================================

	/**
	 * Until the user chooses, the configured wifi-only data transfer setting applies.
	 */
	public boolean onlyUploadOnWifi() {
		// Same pattern as analytics: the configured default applies only until setOnlyUploadOnWifi
		// stores a choice.
		return mPrefs.getBoolean(KEY_ONLY_UPLOAD_ON_WIFI, TurnkeyConfig.getWifiUploadSetting(mContext));
	}

	public void setOnlyUploadOnWifi(boolean onlyWifi) {
		putBoolean(KEY_ONLY_UPLOAD_ON_WIFI, onlyWifi);
	}

	/**
	 * Until the user chooses, the configured wifi-only data transfer setting applies.
	 */
	public boolean onlyDownloadOnWifi() {
		// Falls back to the same TurnkeyConfig value as onlyUploadOnWifi, so both start equal on a
		// fresh install and can differ only after one is set.
		return mPrefs.getBoolean(KEY_ONLY_DOWNLOAD_ON_WIFI, TurnkeyConfig.getWifiUploadSetting(mContext));
	}

	public void setOnlyDownloadOnWifi(boolean onlyWifi) {
		putBoolean(KEY_ONLY_DOWNLOAD_ON_WIFI, onlyWifi);
	}

	/**
	 * True (the default) shows the upload and download notifications.
	 */
	public boolean getApplicationFileTransferNotifications() {
		return mPrefs.getBoolean(KEY_FILE_TRANSFER_NOTIFICATIONS, true);
	}

	public void setApplicationFileTransferNotifications(boolean show) {
		putBoolean(KEY_FILE_TRANSFER_NOTIFICATIONS, show);
	}

	public long getUploadRetryTimer() {
		// 30000 (DEFAULT_RETRY_TIMER) when nothing has been stored. Upload and download keep
		// separate timers, so a retry back-off in one does not affect the other.
		return mPrefs.getLong(KEY_UPLOAD_RETRY_TIMER, DEFAULT_RETRY_TIMER);
	}

	public void setUploadRetryTimer(long retryTimer) {
		putLong(KEY_UPLOAD_RETRY_TIMER, retryTimer);
	}

	public void resetUploadRetryTimer() {
		// Writes the default explicitly rather than removing the key. The getter returns 30000
		// either way.
		putLong(KEY_UPLOAD_RETRY_TIMER, DEFAULT_RETRY_TIMER);
	}

	public long getDownloadRetryTimer() {
		return mPrefs.getLong(KEY_DOWNLOAD_RETRY_TIMER, DEFAULT_RETRY_TIMER);
	}

	public void setDownloadRetryTimer(long retryTimer) {
		putLong(KEY_DOWNLOAD_RETRY_TIMER, retryTimer);
	}

	public void resetDownloadRetryTimer() {
		// Same as the upload reset, for the download timer only.
		putLong(KEY_DOWNLOAD_RETRY_TIMER, DEFAULT_RETRY_TIMER);
	}

	// ========================================
	// CAMERA
	// ========================================

	public boolean isCameraConnected() {
		// Default false, so a fresh or cleared install has camera upload off.
		return mPrefs.getBoolean(KEY_CAMERA_CONNECTED, false);
	}

	public void connectCamera(boolean connected) {
		putBoolean(KEY_CAMERA_CONNECTED, connected);
	}

	public boolean shouldUploadExisting() {
		// Default false: only media taken after the upload since time is considered unless this is
		// set.
		return mPrefs.getBoolean(KEY_UPLOAD_EXISTING, false);
	}

	public void setUploadExisting(boolean uploadExisting) {
		putBoolean(KEY_UPLOAD_EXISTING, uploadExisting);
	}

	/**
	 * In seconds; -1 means unset.
	 */
	public long getCameraUploadSinceTime() {
		// Seconds, not milliseconds. Callers that compare against millisecond times must convert.
		return mPrefs.getLong(KEY_CAMERA_UPLOAD_SINCE_TIME, -1);
	}

	public void setUploadSinceTime(long sinceTime) {
		putLong(KEY_CAMERA_UPLOAD_SINCE_TIME, sinceTime);
	}

	public boolean shouldShowAutoBackupReminder() {
		// Computed from the camera flag instead of from a stored value, so the reminder shows
		// exactly while camera upload is off. For example, after connectCamera(true) this returns
		// false.
		return !isCameraConnected();
	}

	// ========================================
	// CONTACTS
	// ========================================

	/**
	 * -1 means no backup has been made.
	 */
	public long getContactsBackupTimeStamp() {
		// The default -1 lies outside any real timestamp, which is what lets it mean "no backup
		// yet".
		return mPrefs.getLong(KEY_CONTACTS_BACKUP_TIMESTAMP, -1);
	}

	public void putContactsBackupTimeStamp(long timeStamp) {
		putLong(KEY_CONTACTS_BACKUP_TIMESTAMP, timeStamp);
	}

	public boolean isContactBackupEnabled() {
		// Default false until enableContactsBackup stores a choice.
		return mPrefs.getBoolean(KEY_CONTACTS_BACKUP_ENABLED, false);
	}

	public void enableContactsBackup(boolean enable) {
		putBoolean(KEY_CONTACTS_BACKUP_ENABLED, enable);
	}

	// ========================================
	// IN-APP MESSAGES
	// ========================================

	public boolean getPrefDisplayMessages() {
		// Default false, so in-app messages stay hidden until this is turned on.
		return mPrefs.getBoolean(KEY_DISPLAY_IN_APP_MESSAGES, false);
	}

	public void setPrefsDisplayInAppMessages(boolean display) {
		putBoolean(KEY_DISPLAY_IN_APP_MESSAGES, display);
	}

	public boolean isInAppMsgActive() {
		return mPrefs.getBoolean(KEY_IN_APP_MSG_ACTIVE, false);
	}

	public void setPrefsInAppMsgActive(boolean active) {
		putBoolean(KEY_IN_APP_MSG_ACTIVE, active);
	}

	// ========================================
	// PHOTOS / THUMBNAILS
	// ========================================

	/**
	 * Null means the first page.
	 */
	public String getPhotosStartId() {
		// After clear() this returns null again, so photo paging restarts from the first page.
		return mPrefs.getString(KEY_PHOTOS_START_ID, null);
	}

	public void putPhotosStartId(String startId) {
		putString(KEY_PHOTOS_START_ID, startId);
	}

	public boolean isPhotosPaginationComplete() {
		// Default false; it is read together with the start id to decide whether more pages
		// remain.
		return mPrefs.getBoolean(KEY_PHOTOS_PAGINATION_COMPLETE, false);
	}

	public void putPhotosPaginationComplete(boolean complete) {
		putBoolean(KEY_PHOTOS_PAGINATION_COMPLETE, complete);
	}

	/**
	 * -1 means no version is known yet.
	 */
	public int getMetaHistVersion() {
		// -1 lies outside any real version, so the first stored version always counts as new.
		return mPrefs.getInt(KEY_META_HIST_VERSION, -1);
	}

	public void putMetaHistVersion(int version) {
		putInt(KEY_META_HIST_VERSION, version);
	}

	public int getPrefsThumbnailCursorPosition() {
		// Default 0 restarts the thumbnail walk at the first row.
		return mPrefs.getInt(KEY_THUMBNAIL_CURSOR_POSITION, 0);
	}

	public void setPrefsThumbnailCursorPosition(int position) {
		putInt(KEY_THUMBNAIL_CURSOR_POSITION, position);
	}

	public boolean isThumbnailPrefetchComplete() {
		return mPrefs.getBoolean(KEY_THUMBNAIL_PREFETCH_COMPLETE, false);
	}

	public void setPrefsThumbnailPrefetchComplete() {
		// This only ever writes true. Within this class, only clear() brings the flag back to
		// false.
		putBoolean(KEY_THUMBNAIL_PREFETCH_COMPLETE, true);
	}

	// ========================================
	// SORT TYPES
	// ========================================

	public int getFavoritesSortType() {
		// Every sort type defaults to 0, the first sort order the screens offer.
		return mPrefs.getInt(KEY_FAVORITES_SORT_TYPE, 0);
	}

	public void setFavoritesSortType(int sortType) {
		putInt(KEY_FAVORITES_SORT_TYPE, sortType);
	}

	public int getDownloadsSortType() {
		return mPrefs.getInt(KEY_DOWNLOADS_SORT_TYPE, 0);
	}

	public void setDownloadsSortType(int sortType) {
		putInt(KEY_DOWNLOADS_SORT_TYPE, sortType);
	}

	public int getMyInfiniteDriveSortType() {
		return mPrefs.getInt(KEY_MY_INFINITE_DRIVE_SORT_TYPE, 0);
	}

	public void setMyInfiniteDriveSortType(int sortType) {
		putInt(KEY_MY_INFINITE_DRIVE_SORT_TYPE, sortType);
	}

	public int getMusicSortType() {
		// Music and photo sort types have getters only in this class; they stay 0 unless written
		// elsewhere under the same key.
		return mPrefs.getInt(KEY_MUSIC_SORT_TYPE, 0);
	}

	public int getPhotoSortType() {
		return mPrefs.getInt(KEY_PHOTO_SORT_TYPE, 0);
	}

	// ========================================
	// PASSCODE
	// ========================================

	/**
	 * Null means no passcode is set.
	 */
	public String getPasscodeLock() {
		// The passcode is stored as the given string under its key.
		return mPrefs.getString(KEY_PASSCODE_LOCK, null);
	}

	public void setPasscodeLock(String passcode) {
		putString(KEY_PASSCODE_LOCK, passcode);
	}

	public void resetPasscodeLock() {
		// Removes the key instead of storing a value, so getPasscodeLock returns null again and
		// isUsingPasscodeLock turns false.
		mPrefs.edit().remove(KEY_PASSCODE_LOCK).apply();
	}

	public boolean isUsingPasscodeLock() {
		// A stored empty string still counts as a passcode being set, because only null means
		// none.
		return getPasscodeLock() != null;
	}

	// ========================================
	// APP RATER
	// ========================================

	public boolean getDontShowRatingAgain() {
		// Default false, so the rating prompt may appear until the user opts out.
		return mPrefs.getBoolean(KEY_DONT_SHOW_RATING_AGAIN, false);
	}

	public void dontShowRatingAgain() {
		// One-way: nothing in this class sets it back to false except clear().
		putBoolean(KEY_DONT_SHOW_RATING_AGAIN, true);
	}

	public long getAppLaunchCount() {
		// Default 0. Callers increment by reading this and calling setAppLaunchCount, which is two
		// separate steps.
		return mPrefs.getLong(KEY_APP_LAUNCH_COUNT, 0);
	}

	public void setAppLaunchCount(long count) {
		putLong(KEY_APP_LAUNCH_COUNT, count);
	}

	public long getNoThanksCount() {
		// Default 0, counted separately from launches.
		return mPrefs.getLong(KEY_NO_THANKS_COUNT, 0);
	}

	public void setNoThanksCount(long count) {
		putLong(KEY_NO_THANKS_COUNT, count);
	}

	/**
	 * 0 means no first launch has been recorded.
	 */
	public long getAppFirstLaunchDate() {
		// 0 means not recorded, so a caller can store the first launch time once and keep it
		// across later launches.
		return mPrefs.getLong(KEY_APP_FIRST_LAUNCH_DATE, 0);
	}

	public void setAppFirstLaunchDate(long date) {
		putLong(KEY_APP_FIRST_LAUNCH_DATE, date);
	}
}
