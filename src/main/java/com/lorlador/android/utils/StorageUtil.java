package com.lorlador.android.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.datamodels.SoftLinkedFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility functions for the device's external storage: state checks, sizes, listing and
 * deletion of local files.
 */
public class StorageUtil {
	private static final String TAG = StorageUtil.class.getSimpleName();

	/**
	 * Label of the primary external storage in getExternalSdCardPath.
	 */
	private static final String PRIMARY_STORAGE_LABEL = "sdcard";

	/**
	 * True when the primary external storage is mounted with read and write access.
	 */
	public static boolean externalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Like externalStorageWritable, but tells the user with a toast when the storage cannot be
	 * written. Must be called on the main thread.
	 */
	public static boolean checkExternalStorageWithMessage(Context context) {
		if (externalStorageWritable()) {
			return true;
		}
		Toast.makeText(context, R.string.external_storage_unavailable_message, Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Formats a byte count for display, in powers of 1000 (kB, MB, ...) when si is true and in
	 * powers of 1024 (KiB, MiB, ...) otherwise. Counts below one unit are shown as "n B", e.g.
	 * 999 B, 1.0 kB, 1.5 MiB.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static String humanReadableByteCountInSI(long bytes) {
		return humanReadableByteCount(bytes, true);
	}

	/**
	 * Sum of the lengths of all files below dir, counted recursively. A plain file gives its own
	 * length.
	 */
	public static long getFolderSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getFolderSize(file);
			}
		}
		return size;
	}

	/**
	 * Deletes everything inside the cache directory; the directory itself stays.
	 */
	public static void clearFilesInCache(File cacheDir) {
		if (cacheDir == null) {
			return;
		}
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteRecursive(file);
			}
		}
	}

	/**
	 * Deletes the file, or the directory with everything below it.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory == null) {
			return;
		}
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		if (!fileOrDirectory.delete()) {
			LogUtil.d(TAG, "Could not delete " + fileOrDirectory.getAbsolutePath());
		}
	}

	/**
	 * The storage volumes that can be browsed, label to root, with the primary external storage
	 * first. Other volumes are the readable directories named in SECONDARY_STORAGE and those
	 * mounted under /storage, each labelled with its directory name.
	 */
	public static Map<String, File> getExternalSdCardPath() {
		Map<String, File> volumes = new LinkedHashMap<String, File>();
		File primary = Environment.getExternalStorageDirectory();
		volumes.put(PRIMARY_STORAGE_LABEL, primary);

		ArrayList<File> candidates = new ArrayList<File>();
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorage != null) {
			for (String path : secondaryStorage.split(File.pathSeparator)) {
				if (path.length() > 0) {
					candidates.add(new File(path));
				}
			}
		}
		File[] mounted = new File("/storage").listFiles();
		if (mounted != null) {
			for (File volume : mounted) {
				// "emulated" holds the primary storage and "self" links back to it.
				if (!volume.getName().equals("emulated") && !volume.getName().equals("self")) {
					candidates.add(volume);
				}
			}
		}

		for (File volume : candidates) {
			if (!volume.isDirectory() || !volume.canRead() || isSameFile(volume, primary)
					|| volumes.containsValue(volume)) {
				continue;
			}
			String label = volume.getName();
			if (volumes.containsKey(label)) {
				label = volume.getAbsolutePath();
			}
			volumes.put(label, volume);
		}
		return volumes;
	}

	/**
	 * The entries of the directory at path, folders first, each group by name ignoring case, so
	 * that a position keeps naming the same entry between listings. Each entry is labelled with
	 * its own name. An unreadable or missing directory gives an empty list.
	 */
	public static ArrayList<SoftLinkedFile> listFiles(String path) {
		ArrayList<SoftLinkedFile> result = new ArrayList<SoftLinkedFile>();
		File[] files = new File(path).listFiles();
		if (files == null) {
			return result;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		for (File file : files) {
			result.add(new SoftLinkedFile(file.getName(), file));
		}
		return result;
	}

	private static boolean isSameFile(File a, File b) {
		try {
			return a.getCanonicalPath().equals(b.getCanonicalPath());
		} catch (IOException e) {
			return a.getAbsolutePath().equals(b.getAbsolutePath());
		}
	}
}
