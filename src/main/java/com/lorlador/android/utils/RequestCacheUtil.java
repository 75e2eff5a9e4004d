/*
 * Keeps two static records, each under its own lock: a list of request strings that are currently
 * in flight, and a map from request keys to the time they were last stamped. A caller registers a
 * request with submitRequest, checks isRequestActive to avoid starting it twice, and calls
 * removeRequest when it is done. Separately, putRequestTime stamps a key, and isExpired reports
 * whether that stamp is missing or at least an hour old. clearCache empties both records.
 */
package com.lorlador.android.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RequestCacheUtil {
	private static final String TAG = RequestCacheUtil.class.getSimpleName();
	/**
	 * A list, not a set, so submitting the same string twice stores two copies; removeRequest
	 * drops only the first, and isRequestActive stays true until every copy is removed.
	 */
	private static ArrayList<String> sRequestSubmitted = new ArrayList<String>();
	private static HashMap<String, Long> sRequestTimeMap = new HashMap<String, Long>(); 
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, the age at which isExpired starts returning true.
	 */
	private static long ONE_HOUR = 60 * 60 * 1000;
	private static String[] EXPIRED_EXCEPTIONS = new String[] {"Uploads"};
	// permanently expired path
	private static Object sRequestSubmittedLock = new Object();
	/**
	 * With separate locks the two records never block each other; clearCache takes them one after
	 * the other, never nested.
	 */
	private static Object sRequestTimeMapLock = new Object();
	public static void submitRequest (String request) {
		
		synchronized (sRequestSubmittedLock) {
			sRequestSubmitted.add(request);
		}
	}
	
	public static boolean isRequestActive (String request) {
		synchronized (sRequestSubmittedLock) {
			if (sRequestSubmitted.contains(request)) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	public static void removeRequest (String request) {
		synchronized (sRequestSubmittedLock) {
			sRequestSubmitted.remove(request);
		}
	}
	
	public static void putRequestTime(String requestFile) {
		synchronized (sRequestTimeMapLock) {
			sRequestTimeMap.put(requestFile, System.currentTimeMillis());
		}
	}
	
	public static void expiredRequest(String request) {
		synchronized (sRequestTimeMapLock) {
			sRequestTimeMap.remove(request);
		}
	}
	
	/**
	 * A key that was never stamped, or was removed, counts as expired. For example, a stamp 59
	 * minutes old gives an age of 3,540,000, which is below ONE_HOUR, so the result is false; at
	 * exactly 60 minutes the result is true.
	 */
	public static boolean isExpired(String requestFile) {
		synchronized (sRequestTimeMapLock) {
			if (sRequestTimeMap.containsKey(requestFile)) {
	
				long lastTime = sRequestTimeMap.get(requestFile);
				long now = System.currentTimeMillis();
				long age = now - lastTime;
				if (age < ONE_HOUR) {
					return false;
				}
			}
			return true;
		}
	}
	
	public static void removeCache(String path) {
		synchronized (sRequestTimeMapLock) {
			sRequestTimeMap.remove(path);
		}
	}
	
	public static void clearCache() {
		synchronized (sRequestTimeMapLock) {
			sRequestTimeMap.clear();
		}
		
		synchronized (sRequestSubmittedLock) {
			sRequestSubmitted.clear();
		}
	}
	
	/**
	 * Matches by substring, so a path of "Photos" removes both "/Photos/a" and "/MyPhotos".
	 * Removal goes through the iterator because removing from the map directly while iterating
	 * would throw ConcurrentModificationException.
	 */
	public static void removeCacheContainsPath(String path) {
		synchronized (sRequestTimeMapLock) {
			Set<String> keySet = sRequestTimeMap.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) { 
				String str = iter.next();
				if (str.contains(path)) {
					iter.remove();
				}
	    	}
		}
	}
	
	/**
	 * Needs an exact, case-sensitive match and takes no lock; within this class the array is only
	 * read.
	 */
	public static boolean isException(String path) {
		for (int i = 0; i < EXPIRED_EXCEPTIONS.length; i++) {
			if (EXPIRED_EXCEPTIONS[i].equals(path)) {
				return true;
			}
		}
		return false;
	}
	

}
