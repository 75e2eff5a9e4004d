/*
 * Answers connectivity questions for the app from the Android ConnectivityManager: whether any
 * network is connected, whether Wi-Fi is connected, and whether uploads and downloads may run
 * under the user's Wi-Fi-only preferences. It also maps a mobile network subtype to a rough
 * bandwidth figure, which M3U8Util uses as its target when choosing a stream variant.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lorlador.android.ApplicationPreferences;

public class NetworkUtil
{
	/**
	 * True only when there is an active network and it reports itself connected; no active network
	 * gives false.
	 */
	public static boolean checkNetwork(ConnectivityManager cm)
	{
		boolean connected = false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null && ni.isConnected())
		{
			connected = true;
		}
		
		return connected;
	}
	
	/**
	 * Same check as the ConnectivityManager overload, looking the manager up from the context
	 * first.
	 */
	public static boolean checkNetwork(Context context)
	{
		boolean connected = false;
		
		ConnectivityManager cm = (ConnectivityManager) context.
			getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null && ni.isConnected())
		{
			connected = true;
		}
		
		return connected;
	}
	
	/**
	 * Checks the Wi-Fi network's own state rather than the active network; a missing manager or no
	 * Wi-Fi info gives false.
	 */
	public static boolean wifiAvailable(Context context)
	{
		boolean connected = false;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = null;
		
		if(cm != null)
		{
			wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		
		connected = (wifi == null) ? false : wifi.isConnected();
		
		return connected;
	}
	
	/**
	 * Allowed when Wi-Fi is connected or the user has not limited uploads to Wi-Fi; only
	 * Wi-Fi-only with no Wi-Fi connection returns false.
	 */
	public static boolean shouldUploadWithCurrentNetwork(Context context)
	{
		ApplicationPreferences prefs = new ApplicationPreferences(context);
		boolean uploadOnlyWithWifi = prefs.onlyUploadOnWifi();
		boolean wifiConnected = wifiAvailable(context);
		return wifiConnected || !uploadOnlyWithWifi;
	}
	
	/**
	 * Same rule as for uploads, using the download Wi-Fi-only preference.
	 */
	public static boolean shouldDownloadWithCurrentNetwork(Context context)
	{
		ApplicationPreferences prefs = new ApplicationPreferences(context);
		boolean downloadOnlyWithWifi = prefs.onlyDownloadOnWifi();
		boolean wifiConnected = wifiAvailable(context);
		return wifiConnected || !downloadOnlyWithWifi;
	}
	
	/**
	 * Returns an estimate in bits per second for the subtype, for example 50 * 1000 = 50000 for
	 * EDGE. Unknown or unlisted subtypes give -1, which M3U8Util treats as a target below every
	 * variant.
	 */
	public static long getApproximateBandwidthForMobileNetwork(NetworkInfo networkInfo)
	{
		long result = 0;
        switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = 50 * 1000; // ~ 50 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = 14 * 1000; // ~ 14 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = 50 * 1000; // ~ 50 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = 400 * 1000; // ~ 400 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = 600 * 1000; // ~ 600 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            		result = 100 * 1000; // ~ 100 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = 2 * 1000 * 1000; // ~ 2 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = 700 * 1000; // ~ 700 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = 1 * 1000 * 1000; // ~ 1 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = 400 * 1000; // ~ 400 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = 1 * 1000 * 1000; // ~ 1 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = 5 * 1000 * 1000; // ~ 5 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = 10 * 1000 * 1000; // ~ 10 Mbps
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = 25 * 1000; // ~ 25 kbps
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = 10 * 1000 * 1000; // ~ 10 Mbps
                break;
            // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                result = -1;
        }
        
        return result;
	}
}
