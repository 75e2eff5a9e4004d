package com.lorlador.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a DiskLruCache in which every entry holds one value at index 0. Bitmaps are stored as PNG
 * at quality 100.
 */
public class DiskLruImageCache {

    private static final String TAG = DiskLruImageCache.class.getSimpleName();
    /**
     * 1024 * 1024 * 1000 = 1,048,576,000 bytes, about 1000 MiB. This still fits in an int.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 1000;
    /**
     * DiskLruCache discards existing entries when this version differs from the one recorded in
     * its journal.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, so every stream below uses index 0.
     */
    private static final int VALUE_COUNT = 1;
    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    private int mCompressQuality = 100;

    /**
     * Create cache directory and setup Disk cache
     * 
     * @param context
     * @param uniqueName
     */
    public DiskLruImageCache(Context context, String uniqueName) {
	if (uniqueName == null) {
	    uniqueName = "/cache/";
	}
	// If opening fails, the exception is only printed and mDiskCache stays null.
	try {
	    final File diskCacheDir = LorladorCacheUtil.getDiskCacheDir(context, uniqueName);
	    LogUtil.d(TAG, "File cache dir: " + diskCacheDir.getAbsolutePath());
	    mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT,
		    DISK_CACHE_SIZE);
	    LogUtil.d(TAG, mDiskCache.getDirectory().getAbsolutePath());
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Writes Bitmap data before committing to snapshot.
     * 
     * @param bitmap
     *            to write
     * @param editor
     *            snapshot
     * @return true if we make a snapshot
     * @throws IOException
     * @throws FileNotFoundException
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
	    throws IOException, FileNotFoundException {
	LogUtil.d(TAG, "Write bitmap to file");
	OutputStream out = null;
	try {
	    out = new BufferedOutputStream(editor.newOutputStream(0));
	    // The result decides whether put commits or aborts the edit.
	    return bitmap.compress(mCompressFormat, mCompressQuality, out);
	} finally {
	    if (out != null) {
		out.close();
	    }
	}
    }

    /**
     * Add a bitmap to the cache
     * 
     * @param key
     *            of bitmap
     * @param data
     *            bitmap image data
     */
    public void put(String key, Bitmap data) {

	DiskLruCache.Editor editor = null;
	try {
	    // edit returns null while another edit of the same key is open, and the put is then
	    // dropped.
	    editor = mDiskCache == null ? null : mDiskCache.edit(key);
	    if (editor == null) {
		LogUtil.d(TAG, "Is this where we are failing?");
		return;
	    }

	    // Only a successful compress is committed. Otherwise the edit is aborted so no partial
	    // entry stays readable.
	    if (writeBitmapToFile(data, editor)) {
		mDiskCache.flush();
		editor.commit();
	    } else {
		editor.abort();
	    }
	} catch (IOException e) {

	    // Aborting discards the half-written value. A failure to abort is ignored.
	    try {
		if (editor != null) {
		    editor.abort();
		}
	    } catch (IOException ignored) {
	    }
	}

    }

    /**
     * Add a value in the form of an inputstream to the cache
     * 
     * @param key
     *            to save under
     * @param input
     *            stream to write to cache
     */
    public void put(String key, InputStream input) {

	DiskLruCache.Editor editor = null;
	OutputStream output = null;
	try {
	    editor = mDiskCache == null ? null : mDiskCache.edit(key);
	    if (editor == null) {
		return;
	    }
	    byte[] buff = new byte[1024];
	    int len = 0;
	    output = editor.newOutputStream(0);
	    // The copy stops when read returns 0 as well as -1.
	    while ((len = input.read(buff)) > 0) {
		output.write(buff, 0, len);
	    }
	    output.close();
	    mDiskCache.flush();
	    editor.commit();
	} catch (IOException e) {
	    try {
		if (editor != null) {
		    editor.abort();
		}
	    } catch (IOException ignored) {
	    } finally {
		try {
		    if (output != null) {
			output.close();
		    }
		} catch (IOException e1) {
		    e1.printStackTrace();
		}
	    }
	}
    }

    /**
     * Check if a cache file exists
     * 
     * @param key
     *            of the file
     * @return true if cache file exists
     */
    public boolean getFile(String key) {
	try {
	    // Any exception is treated as the key being absent.
	    DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
	    if (snapshot == null) {
		return false;
	    }
	    snapshot.close();
	    return true;
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return false;
    }

    /**
     * Get bitmap from cache
     * 
     * @param key
     *            of bitmap
     * @return bitmap
     */
    public Bitmap getBitmap(String key) {

	Bitmap bitmap = null;
	DiskLruCache.Snapshot snapshot = null;
	try {

	    snapshot = mDiskCache == null ? null : mDiskCache.get(key);
	    if (snapshot == null) {
		return null;
	    }
	    final InputStream in = snapshot.getInputStream(0);
	    if (in != null) {
		final BufferedInputStream buffIn = new BufferedInputStream(in);
		bitmap = BitmapFactory.decodeStream(buffIn);
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    // Closing the snapshot also closes its stream, so this runs only after decoding has read
	    // it.
	    if (snapshot != null) {
		snapshot.close();
	    }
	}
	return bitmap;
    }

    /**
     * Verify that key exists in cache
     * 
     * @param key
     *            to check
     * @return true if key exists in cache
     */
    public boolean containsKey(String key) {

	boolean contained = false;
	DiskLruCache.Snapshot snapshot = null;
	try {
	    snapshot = mDiskCache == null ? null : mDiskCache.get(key);
	    contained = snapshot != null;
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    if (snapshot != null) {
		snapshot.close();
	    }
	}
	return contained;

    }

    /**
     * Clear disk cache
     */
    public void clearCache() {
	try {
	    // delete closes the cache and removes every file in its directory, so it is opened again
	    // empty for later use.
	    final File diskCacheDir = mDiskCache.getDirectory();
	    mDiskCache.delete();
	    mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public File getCacheFolder() {
	return mDiskCache.getDirectory();
    }

}
