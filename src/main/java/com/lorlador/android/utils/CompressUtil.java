package com.lorlador.android.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into one zip file. Each file becomes an entry named by its file name, in
 * the order given.
 */
public class CompressUtil {
	private static final String TAG = CompressUtil.class.getSimpleName();
	private static final int BUFFER = 2048;

	private String[] mFiles;
	private String mZipFile;

	public CompressUtil(String[] files, String zipFile) {
		mFiles = files;
		mZipFile = zipFile;
	}

	/**
	 * Writes the zip. A file that does not exist is left out; a failure is only logged and may
	 * leave a partial zip.
	 */
	public void zip() {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mZipFile)));
			byte[] data = new byte[BUFFER];
			for (String path : mFiles) {
				File file = new File(path);
				if (!file.isFile()) {
					LogUtil.d(TAG, "Not adding missing file " + path);
					continue;
				}
				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER);
				try {
					out.putNextEntry(new ZipEntry(file.getName()));
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					out.closeEntry();
				} finally {
					origin.close();
				}
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "Could not write " + mZipFile, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
