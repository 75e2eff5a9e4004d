/*
 * Reads an HLS master playlist into a list of stream variants and picks the variant that best fits
 * the current connection. parseM3U8Response turns each EXT-X-STREAM-INF line, plus the line after
 * it, into an M3U8. getAppropriateM3U8 turns the active network into a target in bits per second,
 * using the Wi-Fi link speed or NetworkUtil's mobile table, and passes it with the list to
 * getM3U8ByBandwidth.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3U8Util
{
	/**
	 * Group 1 is the BANDWIDTH digits; group 2 is the RESOLUTION value, captured only when it
	 * comes after BANDWIDTH on the line, otherwise null.
	 */
	private static final Pattern M3U8_PATTERN = Pattern.compile("^#EXT-X-STREAM-INF:.*BANDWIDTH=(\\d+)(?:.*RESOLUTION=([\\dx]+))?.*");
	
	/**
	 * Returns variants in playlist order, or an empty list when no line matches; the stream is not
	 * closed here, so the caller keeps it.
	 */
	public static ArrayList<M3U8> parseM3U8Response(InputStream responseStream) throws IOException
	{
		ArrayList<M3U8> m3u8List = new ArrayList<M3U8>();
		BufferedReader bis = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));		
		for (String s = bis.readLine(); s != null; s = bis.readLine()) 
		{
			Matcher m = M3U8_PATTERN.matcher(s);
			if(m.find())
			{
				M3U8 item = new M3U8();
				// A BANDWIDTH value too large for a long makes Long.valueOf throw
				// NumberFormatException.
				item.mBandwidth = Long.valueOf(m.group(1));
				item.mResolution = m.group(2);
				// The stream URL follows its #EXT-X-STREAM-INF line
				item.mRelativeUrl = bis.readLine();
				m3u8List.add(item);
			}
		}
		return m3u8List;
	}
	
	public static M3U8 getAppropriateM3U8(ArrayList<M3U8> m3u8List, Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		M3U8 result = null;
		// With no active network no variant is chosen and null is returned.
		if(networkInfo != null)
		{
			int type = networkInfo.getType();
			// Stays -1 for network types other than Wi-Fi and mobile, which makes
			// getM3U8ByBandwidth choose the lowest bandwidth.
			long targetedBandwidth = -1;
			LogUtil.d("M3U8", "Network type: " + type + ", subtype: " + networkInfo.getSubtype());
			if(type == ConnectivityManager.TYPE_WIFI)
			{
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// Link speed is reported in Mbps
				targetedBandwidth = wifiManager.getConnectionInfo().getLinkSpeed() * 1000000L;
			}
			else if(type == ConnectivityManager.TYPE_MOBILE)
			{
				targetedBandwidth = NetworkUtil.getApproximateBandwidthForMobileNetwork(networkInfo);
			}
			result = getM3U8ByBandwidth(m3u8List, targetedBandwidth);
		}
		return result;
	}
	
	/**
	 * Picks the highest bandwidth not above the target, else the lowest bandwidth; ties keep the
	 * earlier entry, and an empty list gives null. For 500000, 1500000 and 3000000 with a target
	 * of 2000000, 1500000 replaces 500000 because its delta of 500000 is smaller, and 3000000,
	 * with a delta of -1000000, is skipped.
	 */
	public static M3U8 getM3U8ByBandwidth(ArrayList<M3U8> m3u8List, long targetedBandwidth)
	{
		M3U8 result = null;
		long delta1 = 0;
		long delta2 = 0;
		LogUtil.d("M3U8", "Targeted: " + targetedBandwidth);
		for(M3U8 m3u8 : m3u8List)
		{
			if(result == null)
			{
				result = m3u8;
			}
			else
			{
				delta1 = targetedBandwidth - result.mBandwidth;
				delta2 = targetedBandwidth - m3u8.mBandwidth;
				LogUtil.d("M3U8", "Delta1: " + delta1 + ", delta2: " + delta2);
				if(delta1 >= 0 && delta2 >= 0 && delta1 > delta2)
				{
					result = m3u8;
				}
				else if(delta1 < 0 && delta2 >= 0)
				{
					result = m3u8;
				}					
				else if(delta1 <= 0 && delta2 <= 0 && delta2 > delta1)
				{
					result = m3u8;
				}
			}
		}
		if(result != null)
		{
			LogUtil.d("M3U8", "Result bandwidth: " + result.mBandwidth);
		}
		
		return result;
	}
	
	public static class M3U8
	{
		public long mBandwidth;
		public String mResolution;
		public String mRelativeUrl;
	}
}
