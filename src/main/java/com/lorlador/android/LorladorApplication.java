/*
 * Sets up process-wide services when the app starts: it stores the detected server URL,
 * initialises the request queue, configures the image loader's memory and disk caches, and either
 * starts cast support or unregisters its receiver. It also keeps two static helpers: a counter of
 * started activities that noActivityVisible reads, and a shared event bus. postBusMessage moves
 * posts onto the main looper before handing them to that bus.
 */
package com.lorlador.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;

import java.io.File;

/**
 * {@link Application} of Lorlador.
 */
public class LorladorApplication extends Application {

    private static final String TAG = "LorladorApplication";

    /**
     * Visible-activity count; it stays correct only if each activityStarted call is matched by one
     * activityStopped call.
     */
    private static int sActivityCount = 0;

    /**
     * One bus instance for the whole process; Otto's default Bus requires posts on the main
     * thread, which postBusMessage arranges.
     */
    private static Bus bus = new Bus();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so that classes in secondary dex
        // files can be loaded before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String url = LorladorUtil.getHost(this);

        ApplicationPreferences mPrefHelper = new ApplicationPreferences(this);
        if (url != null && url.startsWith("http")) {
            mPrefHelper.setServerUrl(url);
        }

        // Initialize volley with the application context.
        VolleyRequestManager.getInstance(getApplicationContext());

        // Set up universal image loader.
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        int memory = manager.getMemoryClass();
        // The multiplication runs before the division, so a memory class of 48 MB gives 1048576 *
        // 48 / 6 = 8388608 bytes, an 8 MB LRU bitmap cache.
        int cacheSize = 1024 * 1024 * memory / 6;

        File cacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }

        // The disk cache has no size limit, and files are named by MD5 hash of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(this)
                .threadPoolSize(10)
                .memoryCache(new LruMemoryCache(cacheSize))
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        // The ImageLoader singleton must be initialised before any component loads an image
        // through it.
        ImageLoader.getInstance().init(config);

        LorladorCacheUtil.getInstance(this);

        startTracking();

        // Initialize the cast CompanionLibrary.
        if (TurnkeyConfig.getSupportChromeCast(this)) {
            initializedChromecast();
        } else {
            // If not supported remove receiver.
            LorladorUtil.unRegisterChromeCastVideoReceiver(this);
        }
    }

    /**
     * Initialized chromecast.
     */
    private void initializedChromecast() {
        VideoCastManager castManager = VideoCastManager.initialize(this,
                getString(R.string.chromecast_app_id), null, null);
        castManager.setVolumeStep(0.05);
        // The numeric argument is passed through unchanged as the library's feature flags.
        castManager.enableFeatures(31);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Only decoded bitmaps held in memory are dropped; files in the disk cache remain.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Does nothing.
     */
    private void startTracking() {
    }

    /**
     * Return true if no activity is visible.
     */
    public static boolean noActivityVisible() {
        LogUtil.d("CheckforPasscode", "Activity count: " + sActivityCount);
        // Zero means every started activity has also stopped.
        return sActivityCount == 0;
    }

    /**
     * Increment the activity count by 1.
     */
    public static void activityStarted() {
        ++sActivityCount;
    }

    /**
     * Decrement the activity count by 1.
     */
    public static void activityStopped() {
        --sActivityCount;
    }

    public static Bus getEventBus() {
        return bus;
    }

    public static void postBusMessage(final Object object) {
        // A new handler on the main looper is created for each post, so this method can be called
        // from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LorladorApplication.getEventBus().post(object);
            }
        });
    }
}
