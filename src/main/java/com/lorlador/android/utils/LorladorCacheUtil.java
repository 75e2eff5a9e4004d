/*
 * A process-wide singleton that holds a bitmap memory cache sized from the device memory class, a
 * disk cache and a five-thread pool, and stores downloaded documents in a cache/file directory
 * under the app's cache storage. getInstance builds the shared static state once. getDocument
 * resolves the directory through getDiskCacheDir, checks that the target name stays inside it, and
 * passes the download to FileUtil.downloadFile. clearAllDocuments empties that same directory.
 */
package com.lorlador.android.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is main utility to download files using entire precedure of
 * downloading files from Lorlador.
 */
public class LorladorCacheUtil {

	private static final String TAG = LorladorCacheUtil.class.getSimpleName();

	private static DiskLruImageCache sDiskCache;
	private static LruCache<String, Bitmap> sMemoryCache;
	private static LorladorCacheUtil sFetchAndCache;
	private static Object sLock = new Object();

	private ExecutorService mExecutor;

	/**
	 * Creates the instance of the LorladorCacheUtil class needed for caching the
	 * document for viewing
	 * 
	 * @param context
	 * @return LorladorCacheUtil instance
	 */
	public static LorladorCacheUtil getInstance(Context context) {
		// The lock makes the null check and creation one step, so concurrent callers get a single
		// instance and the static caches are set only once.
		synchronized (sLock) {
			if (sFetchAndCache == null) {
				int memClass = ((ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
				// Use 1/6th of the available memory for this memory cache.
				int cacheSize = 1024 * 1024 * memClass / 6;
				sFetchAndCache = new LorladorCacheUtil(cacheSize);
				sDiskCache = new DiskLruImageCache(context, null);
				
			}
			return sFetchAndCache;
		}
	}

	private LorladorCacheUtil(int cacheSize) {
		// Sizing entries by byte count makes the LRU limit a byte budget rather than an entry
		// count; getByteCount needs API 12.
		sMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@TargetApi(12)
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		mExecutor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Downloads the given file into the document cache directory, creating
	 * the directory if needed.
	 * 
	 * @param context
	 * @param bcItem
	 * @param mAccessToken
	 * @param listener
	 */
	public void getDocument(Context context, NewInfraFileMetaData bcItem,
			String mAccessToken, FileUtil.FileDownloadListener listener)
			throws IOException, SessionExpiredException, OTLException,
			RequestErrorException {
		File fileCachePath = getDiskCacheDir(context, "/cache/file/");
		boolean exists = fileCachePath.exists();
		if (!exists) {
			fileCachePath.mkdirs();
		}

		// A name such as "../x" would resolve outside the directory. The canonical-path prefix
		// check rejects it, and the trailing separator also rejects sibling folders whose names
		// start with "file".
		File tmpFile = new File(fileCachePath, bcItem.mName);
		String basePath = fileCachePath.getCanonicalPath() + File.separator;
		if (!tmpFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + bcItem.mName);
		}
		FileUtil.downloadFile(context, bcItem, tmpFile.getAbsolutePath(),
				listener, false);
	}

	public void clearAllDocuments(Context context) {
		File fileCachePath = getDiskCacheDir(context, "/cache/file/");
		// listFiles returns null when the path is not a readable directory. Only direct entries
		// are deleted, and File.delete leaves non-empty subdirectories in place.
		if (fileCachePath != null && fileCachePath.listFiles() != null) {
			for (File f : fileCachePath.listFiles()) {
				f.delete();
			}
		}
	}

	private String md5(String s) {
	    String md5 = ""; 
		try {
            // Each digest byte is masked to its unsigned value and appended in hex. If MD5 is
            // unavailable, the initial empty string is returned.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
		return md5;
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath = null;
        File externalCache = context.getApplicationContext().getExternalCacheDir();
        File cache = context.getApplicationContext().getCacheDir();

        String externalCachePath = null;
        if(externalCache != null) {
        	externalCachePath = externalCache.getPath();
        }
        if(cache != null) {
            cachePath = cache.getPath();
        }
        // External cache is preferred only when it is writable and present. Otherwise the internal
        // cache path chosen above is kept.
        if (StorageUtil.externalStorageWritable() && (externalCachePath != null)) {
            cachePath = externalCachePath;
        }
        File tmp = new File(cachePath + File.separator + uniqueName);
		return tmp;
    }
}
