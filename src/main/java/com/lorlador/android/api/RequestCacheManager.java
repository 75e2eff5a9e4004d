package com.lorlador.android.api;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The RequestCacheManager acts as an interceptor to the Lorlador API and handles
 * issues regarding client call potentially fetching redundant calls while a
 * previous call may already be running. The cache has an assumed default
 * timeout of 30 minutes, and this amount can be changed as needed with use of
 * the method setCacheTimeInMilliseconds(long).
 */
public class RequestCacheManager {

    /** Default cache period of 30 minutes. **/
    private static final long DEFAULT_CACHE_PERIOD = 30 * 60 * 1000;

    /** Singleton instance. **/
    private static RequestCacheManager sRequestCacheManager;

    /** This list tracks the requests that are currently running. **/
    private static ArrayList<String> sActiveRequests = new ArrayList<String>();

    /**
     * This hashtable manages the status of currently cached items, through use
     * of time stamps.
     **/
    private static Hashtable<String, Long> sTimestampTable = new Hashtable<String, Long>();

    /** Holds the current period of time that an object can be cached for. **/
    private static long sCachePeriod = DEFAULT_CACHE_PERIOD;

    /**
     * This method serves as the singleton instance to the
     * RequestCacheManager().
     * 
     * @return the singleton instance of this object, or a new one if it's not
     *         yet created.
     */
    public static RequestCacheManager getInstance() {
        if (sRequestCacheManager == null) {
            synchronized (RequestCacheManager.class) {
                if (sRequestCacheManager == null) {
                    sRequestCacheManager = new RequestCacheManager();
                }
            }
        }

        return sRequestCacheManager;
    }

    /**
     * All state is static, so this period applies to every instance. Zero or a negative value
     * makes an entry expire as soon as any time has passed. The default is 30 * 60 * 1000 =
     * 1,800,000 ms.
     */
    public synchronized void setCacheTimeInMilliseconds(long time) {
        sCachePeriod = time;
    }

    /**
     * This method determines if a request is currently running based off of
     * it's key in the list of active requests.
     * 
     * @param key The key to look up for in the list of active requests.
     * @return true if the request is currently running and false if it isn't.
     */
    public synchronized boolean isRequestActive(String key) {
        return sActiveRequests.contains(key);
    }

    /**
     * This method marks when a request is received to start executing.
     * 
     * @param key The key that should be registered in the list of active
     *            requests.
     * @return true once the key has been added
     */
    public synchronized boolean submitRequest(String key) {
        // Keys are kept in a list, so submitting the same key twice stores it twice. ArrayList.add
        // always returns true.
        return sActiveRequests.add(key);
    }

    /**
     * This method marks as complete a request that has finished executing.
     * RequestCacheManager will remove it from the list of active requests
     */
    public synchronized void requestCompleted(String key) {
        // Removes only one occurrence of the key, and a key that is not present is ignored.
        sActiveRequests.remove(key);
    }

    /**
     * This method tracks a cache hit to use for calculating if a request has
     * expired at the next invocation.
     * 
     * @param key
     * @return the previous time stamp for the key, or null if there was none
     */
    public synchronized Long cacheRequest(String key) {
        // Overwrites any earlier stamp, which restarts the period for that key.
        return sTimestampTable.put(key, System.currentTimeMillis());
    }

    /**
     * This method expires a key from the cache prematurely if a previous
     * request fails.
     * 
     * @param key
     */
    public synchronized void expireRequest(String key) {
        sTimestampTable.remove(key);
    }

    /**
     * This method is responsible for state management of the hashtable in
     * determining if it's time to demand a new request from the server as
     * opposed to responding back with a cached instance.
     * 
     * @return true if the key is not cached or its cache period has elapsed
     */
    public synchronized boolean hasRequestExpired(String key) {
        /*
         * Check if key exists. If the key doesn't exist at all, then we said it
         * has expired.
         */
        Long value = sTimestampTable.get(key);
        // A key never cached, or removed by expireRequest, counts as expired. The elapsed-time
        // check below is a strict greater-than, so with a 1,800,000 ms period an entry stamped
        // exactly 1,800,000 ms ago is still fresh.
        if (value == null) {
            return true;
        }

        /*
         * Calculate the amount of time that has elapsed since the request was
         * initially cached.
         */
        long elapsedTime = System.currentTimeMillis() - value;

        /* Return whether the cache at this point has expired or not. */
        return (elapsedTime > sCachePeriod);
    }
}
