package com.lorlador.android.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class manages a queue to run categorized request operations against the
 * Lorlador API. A cached store of the last requests served will be maintained
 * for each job so that SDK clients do not call the server repeatedly.
 * 
 */
public class RequestManager {

    private static final int CORE_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final int MAX_POOL_SIZE = 6;

    private static volatile RequestManager sRequestManager;
    private static RequestCacheManager sRequestCacheManager;
    private static BlockingQueue<Runnable> sBlockingQueue;
    private static ThreadPoolExecutor sThreadPoolExecutor;

    /**
     * This method serves as the singleton instance to the RequestManager().
     * 
     * @return the singleton instance of this object, or a new one if it's not
     *         yet created.
     */
    public static RequestManager getInstance() {
        if (sRequestManager == null) {
            synchronized (RequestManager.class) {
                if (sRequestManager == null) {
                    sRequestManager = new RequestManager();
                }
            }
        }

        return sRequestManager;
    }

    /**
     * Because this class makes use of a singleton pattern, the constructor is
     * private. In this class, the constructor sets up an instance of the thread
     * pool for the submission of request operations.
     */
    private RequestManager() {
        // These static fields are set only by this constructor, so they stay null until
        // getInstance has run.
        sRequestCacheManager = RequestCacheManager.getInstance();
        sBlockingQueue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded queue, extra threads start only when the queue is full, which never
        // happens. The pool therefore stays at four threads, and MAX_POOL_SIZE and KEEP_ALIVE_TIME
        // do not come into play.
        sThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, sBlockingQueue);
    }

    private void test() {
    }

    /**
     * This is a generic operation that allows clients to enqueue a unit of work
     * that shall be executed against the current program.
     */
    public abstract class RequestWorker implements Runnable {

        private boolean mIgnoreCache;
        private String mRequestType;
        private String mCacheString;
        private Object[] mParams;

        /**
         * An inner, non-static class, so a subclass instance needs a RequestManager, e.g.
         * manager.new MyWorker(...). The cache key is fixed here, so later changes to the params
         * array do not alter it.
         */
        public RequestWorker(String requestType, boolean ignoreCache, Object... params) {
            mRequestType = requestType;
            mIgnoreCache = ignoreCache;
            mParams = params;
            mCacheString = generateCacheString();
        }

        @Override
        public void run() {
            /* Notify SDK client that request will shortly be started. */
            preRequest(mRequestType, mParams);
            // preRequest has already run outside this try, so if it throws, the finally block
            // below does not run.
            try {
                /*
                 * Check if SDK clients wants to ignore caching of the request,
                 * and execute it no matter what. Otherwise, check the cache for
                 * this request.
                 */
                if (mIgnoreCache || sRequestCacheManager.hasRequestExpired(mCacheString)) {

                    /* Submit the request in the cache. */
                    sRequestCacheManager.submitRequest(mCacheString);

                    /* Perform the work unit. */
                    doWork(mRequestType, mParams);

                    /* Cache the request for a period of time. */
                    sRequestCacheManager.cacheRequest(mCacheString);
                }
            } finally {
                // Runs whether the work executed, was skipped as still cached, or threw, so
                // postRequest also fires on a cache hit. Only a normal return from doWork
                // refreshes the cache stamp.
                sRequestCacheManager.requestCompleted(mCacheString);
                postRequest(mRequestType, mParams);
            }
        }

        /**
         * Generates a cache string that is used to identify this request.
         * 
         * @return cache string consisting of a request type and parameters that
         *         ensures that this request will be identifiable so that it can
         *         not be redundantly submitted to the RequestManager.
         */
        private String generateCacheString() {
            /*
             * Build cache hit string based off a concatenation of the raw input
             * string.
             */
            StringBuilder b = new StringBuilder();
            // Type and each param are written with a length prefix and ':', and null params
            // appear as "null". For example, type "list" with ("/a", 2) gives "4:list2:/a1:2".
            String type = String.valueOf(mRequestType);
            b.append(type.length()).append(':').append(type);

            // A null params array makes this loop throw, which fails the constructor.
            for (Object o : mParams) {
                String s = String.valueOf(o);
                b.append(s.length()).append(':').append(s);
            }

            return b.toString();
        }

        /**
         * Called before the worker starts processing request.
         * 
         * @param requestType
         * @param params
         */
        public abstract void preRequest(String requestType, Object... params);

        /**
         * This is the method that does the actual worker action.
         * 
         * @param requestType
         * @param params
         */
        public abstract void doWork(String requestType, Object... params);

        /**
         * This is called after doWork and is finished.
         * 
         * @param requestType
         * @param params
         */
        public abstract void postRequest(String requestType, Object... params);
    }

}
