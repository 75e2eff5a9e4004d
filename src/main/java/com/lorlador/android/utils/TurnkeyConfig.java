/*
 * Reads branding and feature settings from the app's string and boolean resources through a
 * Context, returning links, on/off flags and the API base URL. Each getter does a fresh resource
 * lookup on every call, with no caching. Most getters call Context.getString or
 * Resources.getBoolean directly, which throw Resources.NotFoundException for a missing resource.
 * The three URL getters routed through the private getString helper log the problem and return
 * null instead.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.lorlador.android.R;

public class TurnkeyConfig {
	@SuppressWarnings("unused")
	private static final String TAG = TurnkeyConfig.class
			.getSimpleName();

	private static final String LOGIN_OAUTH = "oauth2";

	private static final String LOGIN_DEFAULT = "lorlador_standard";

	public static final String SUPPORT_LINK = "support_link";
	
	public static final String ANDROID = "android";
	
	public static final String APP_NAME = "app_name";
	
	public static final String PLATFORM = "platform";

	
	public static String getAppName(Context context) {
		return context.getString(R.string.app_name);
	}
	
	
	public static String getForgotPasswordLink(Context context) {
		return context.getString(R.string.forgot_password_link);
	}
	
	public static String getRegistrationLink(Context context) {
		return context.getString(R.string.registration_link);
	}
	
	public static String getUpgradeLink(Context context) {
		return context.getString(R.string.upgrade_link);
	}
	
	public static String getTOSLink(Context context) {
		return getString(context, R.string.tos_link);
	}
	
	public static String getHelpLink(Context context) {
		return context.getString(R.string.support_link);
	}
	
	public static String getOpenSourceUrl(Context context) {
		return getString(context, R.string.open_source_url);
	}
	
	public static String getPrivacyPolicyUrl(Context context) {
		return getString(context, R.string.privacy_link);
	}
	
	
	public static String getAPIurl(Context context) {
		String str = "https://" + context.getString(R.string.servers_api_host_production);
		return str;
	}
	
	public static boolean allowAnalytics(Context context){
		return context.getResources().getBoolean(R.bool.platform_android_analytics_on);
	}
	
	public static boolean allowAccountCreation(Context context){
		return context.getResources().getBoolean(R.bool.allow_account_creation);
	}

	/**
	 * Only "oauth2" yields true. "lorlador_standard" and any other value yield false.
	 */
	public static boolean isOauthLogin(Context mContext) {
		
		boolean isOauth = false;
		String mLoginType = mContext.getString(R.string.auth_model);
		if (mLoginType.equals(LOGIN_OAUTH)) {
			isOauth = true;
		} else if (mLoginType.equals(LOGIN_DEFAULT)) {
			isOauth = false;
		}
		return isOauth;
	}
	
	public static boolean showFirstName(Context context) {
		return context.getResources().getBoolean(R.bool.signup_fields_first_name);
	}
	
	public static boolean showLastName(Context context) {
		return context.getResources().getBoolean(R.bool.signup_fields_last_name);
	}
	
	public static boolean showEmail(Context context) {
		return context.getResources().getBoolean(R.bool.signup_fields_email);
	}
	
	public static boolean useMobileNumber(Context context) {
		boolean useMobile = false;
		String userIdType = context.getResources().getString(R.string.user_id_type);
		// Only the exact lowercase value "mobile" turns this on; "Mobile" or any other value gives
		// false.
		if (userIdType != null && userIdType.equals("mobile")) {
			useMobile = true;
		}
		return useMobile;
	}
	
	public static boolean allowRateApp(Context context){
		return context.getResources().getBoolean(R.bool.platform_android_rate_app_on);
	}
	
	public static boolean getSupportChromeCast(Context context){
		return context.getResources().getBoolean(R.bool.platform_android_support_chromecast);
	}
	
	public static String getAppId(Context context){
		return context.getString(R.string.platform_android_lorlador_app_id);
	}
	
	public static String getAppSecret(Context context){
		return context.getString(R.string.platform_android_lorlador_app_secret);
	}
	
	
	public static boolean allowContactsBackup(Context context){
		return context.getResources().getBoolean(R.bool.platform_android_contacts_backup);
	}
	
	
	
	/**
	 * Catches only a missing resource, logs its id and returns null, so getTOSLink,
	 * getOpenSourceUrl and getPrivacyPolicyUrl can return null.
	 */
	private static String getString(Context context,int resourceId)
	{
		String returnString = null;
		try
		{
			returnString = context.getString(resourceId);
		}catch(Resources.NotFoundException e)
		{
			LogUtil.d(TAG,"String resource not found for ID"+resourceId);
		}
		
		return returnString;
	}
	
	
	
	public static boolean getWifiUploadSetting(Context context)
	{
		return context.getResources().getBoolean(R.bool.platform_android_settings_data_transfer_with_wifi_only);
	}
	

    public static boolean showSettingsUserId(Context mContext)
    {
        // True when either the username field or the email field is configured as anything other
        // than "hidden".
        return (hasUserName(mContext) || hasUserEmail(mContext));
    }

	/**
	 * 
	 * returns true if show Setting value should be populated with user name
	 */
	public static boolean showSettingsName(Context mContext)
	{
		// The comparison is exact and case-sensitive, so any other value, including an empty
		// string or "Hidden", counts as shown.
		return !mContext.getString(R.string.account_fields_first_name).equals("hidden");
	}

	
	/**
	 * 
	 * returns true if show: Username should be shown in setting screen
	 */
	public static boolean hasUserName(Context mContext)
	{
		return !mContext.getString(R.string.account_fields_username).equals("hidden");
	}
	
	/**
	 * 
	 * returns true if show: Email should be shown in setting screen
	 */
	public static boolean hasUserEmail(Context mContext)
	{
		return !mContext.getString(R.string.account_fields_email).equals("hidden");
	}
}
