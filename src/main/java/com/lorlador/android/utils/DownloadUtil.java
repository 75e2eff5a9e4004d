package com.lorlador.android.utils;

import android.content.Context;
import android.os.Environment;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.DownloadCancelledException;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.services.LorladorDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;

/**
 * This class collects downloading functionalities.
 * 
 */
public class DownloadUtil {
    private static final String TAG = DownloadUtil.class.getSimpleName();

    /**
     * Downloads a file from Lorlador Cloud to a given external/public directory
     * , which depends on file type.
     * 
     * @param fileMetaData
     *            Meta data of file to be downloaded
     * @param oauthToken
     *            OAuth token
     * @return The path of download file
     * @throws IOException
     * @throws DownloadCancelledException
     * @throws SessionExpiredException
     */
    public static String downloadLorladorFile(Context context,
	    NewInfraFileMetaData fileMetaData, String oauthToken,
	    LorladorDownloader.DownloadProgressListener progressListener)
	    throws IOException, DownloadCancelledException,
	    SessionExpiredException, NetworkUnavailableException {
	// Stays null when external storage is not writable, when the server answers 400 or 500, or
	// when the final length does not match.
	String downloadedFilePath = null;
	if (StorageUtil.externalStorageWritable()) {
	    if (NetworkUtil.shouldDownloadWithCurrentNetwork(context)) {
		File publicDirectory = null;
		File tempDownloadFile = null;
		BufferedInputStream bIs = null;
		FileOutputStream fos = null;
		BufferedOutputStream outStream = null;

		// Check auto-save or Export
		boolean autoSave = false;
		// A non-empty mLocalPath marks an auto-save, and that path is then used as the target
		// folder.
		if (fileMetaData.mLocalPath != null
			&& fileMetaData.mLocalPath.length() > 0) {
		    // Auto-Save file
		    autoSave = true;
		}

		// Ensure the folder for the file type exists
		String folder = getFolderForMimeType(context, fileMetaData, autoSave);

		try {
		    publicDirectory = getLocalFileName(context, fileMetaData);
		    // The canonical check rejects names such as "../x" that resolve outside the target
		    // folder.
		    if (!isInsideFolder(publicDirectory, folder)) {
			throw new IOException("File name leads outside of "
				+ folder + ": " + fileMetaData.mName);
		    }
		    
		    // Download into a temporary file
		    tempDownloadFile = new File(publicDirectory.getAbsolutePath() + ".tmp");
		    LogUtil.d(TAG, "Public directory: "
			    + publicDirectory.getAbsolutePath());
		    // The length of an existing temp file is the resume offset. A missing file also gives
		    // 0, meaning a fresh download.
		    long downloadLength = tempDownloadFile.length();
		    LogUtil.d(TAG, "File downloaded length: " + downloadLength);

		    // Ensure the directory is created
		    if (downloadLength == 0) {
			LogUtil.d(TAG, "Try to create directories!");
			tempDownloadFile.getParentFile().mkdirs();
			LogUtil.d(TAG,
				tempDownloadFile.getParentFile()
					.getAbsolutePath()
					+ " exists "
					+ tempDownloadFile.getParentFile()
						.exists());

			tempDownloadFile.createNewFile();
		    }

		    // The offset is passed on so the connection continues after the bytes already on disk.
		    HttpURLConnection connection = NewInfraLorladorApi
			    .getInstance(context).getDownloadConnection(
				    fileMetaData, downloadLength);

		    // Verify response code
		    int responseCode = connection.getResponseCode();
		    LogUtil.d(TAG, "The response code of download is: "
			    + responseCode);
		    // 401 raises SessionExpiredException. 400 and 500 are only logged, which leaves the
		    // temp file in place and returns null.
		    if (responseCode == 401) {
			throw new SessionExpiredException();
		    } else if (responseCode == 400 || responseCode == 500) {
			LogUtil.d(TAG, connection.getResponseMessage());
		    } else { // Download connection is accessible
			bIs = new BufferedInputStream(
				connection.getInputStream());
			// Prepare for write to SD card
			// append mode, if the temp file exists
			if (downloadLength == 0) {
				// first time downloading
			    fos = new FileOutputStream(tempDownloadFile);
			} else {
			    // if incomplete downloaded file exists
			    fos = new FileOutputStream(tempDownloadFile, true);
			}

			outStream = new BufferedOutputStream(fos);
			byte[] buf = new byte[4096];
			int actuallyRead = 0;
			// The size arrives as a string. new BigInteger throws NumberFormatException if it is
			// not numeric.
			BigInteger dataDownloaded = BigInteger
				.valueOf(downloadLength);
			BigInteger dataRequested = new BigInteger(
				fileMetaData.mSize);
			long timer = System.currentTimeMillis();

			while ((actuallyRead = bIs.read(buf, 0, 4096)) >= 0) {
			    // Cancellation is checked after every read, before the chunk is written.
			    if (Thread.currentThread().isInterrupted()) {
				throw new DownloadCancelledException(
					"Cancel download of "
						+ fileMetaData.mName,
					fileMetaData);
			    }

			    // Write buffer to temp download file
			    outStream.write(buf, 0, actuallyRead);

			    // Update progress to broadcaster
			    dataDownloaded = dataDownloaded.add(BigInteger
				    .valueOf(actuallyRead));

			    if (progressListener != null) {
				long currentTime = System.currentTimeMillis();
				// broadcast every 2 seconds
				if (currentTime - timer > 2000) {
				    // Integer percentage, floored. For example, 1,500,000 of 3,000,000 bytes gives
				    // 150,000,000 / 3,000,000 = 50. Updates are sent at most every 2 seconds and
				    // raised to at least 1.
				    int progress = dataDownloaded
					    .multiply(BigInteger.valueOf(100))
					    .divide(dataRequested).intValue();
				    // to avoid under 1 download
				    // progress
				    if (progress == 0) {
					progress = 1;
				    }
				    progressListener.onProgressUpdate(
					    fileMetaData, progress,
					    autoSave);
				    timer = System.currentTimeMillis();
				}
			    }
			}

			// Flush buffer to obtain file for verification
			outStream.flush();
			// Buffered bytes are flushed above, so the length check below sees the whole file.
			if (Thread.currentThread().isInterrupted()) {
			    throw new DownloadCancelledException(
				    "Cancel download of " + fileMetaData.mName,
				    fileMetaData);
			} else {
			    // Download complete, rename the temp file
			    LogUtil.d(TAG,
				    "tempdownload file size: "
					    + tempDownloadFile.length()
					    + ", file size should be: "
					    + dataRequested);
			    // The file is renamed only on an exact length match. Otherwise the temp file is
			    // kept, so the next call resumes from its length.
			    if (new BigInteger(String.valueOf(tempDownloadFile
				    .length())).compareTo(dataRequested) == 0) {
				// downloaded file length matches file size
				tempDownloadFile.renameTo(publicDirectory);
				downloadedFilePath = publicDirectory.getAbsolutePath();
			    }
			}

		    }

		} finally {
		    if (outStream != null) {
			outStream.close();
		    }
		    if (fos != null) {
			fos.close();
		    }
		    if (bIs != null) {
			bIs.close();
		    }

		    // remove temp file if interrupted
		    if (Thread.interrupted()) {
			tempDownloadFile.delete();
		    }
		}
	    } else {
		throw new NetworkUnavailableException();
	    }
	}
	return downloadedFilePath;
    }

    /**
     * Gets local public folder for file according to its mime file type.
     * 
     * @param fileMetaData
     *            The metadata containing the file mime type
     * @return The public folder for the mime type and bExport
     */
    public static String getFolderForFileType(Context context,
	    NewInfraFileMetaData fileMetaData, boolean bExport) {
	// for export, use local path, or else, use external public directory
	return bExport ? fileMetaData.mLocalPath
		: fileMetaData.mMime.contains("audio") ? Environment.DIRECTORY_MUSIC
			: fileMetaData.mMime.contains("video") ? Environment.DIRECTORY_MOVIES
				: fileMetaData.mMime.contains("image") ? Environment.DIRECTORY_PICTURES
					: Environment.DIRECTORY_DOWNLOADS;
    }
    
    /**
     * Gets local public folder for file according to its mime file type.
     * 
     * @param fileMetaData
     *            The metadata containing the file mime type
     * @return The public folder for the mime type and bExport
     */
    public static String getFolderForMimeType(Context context,
	    NewInfraFileMetaData fileMetaData, boolean bExport) {
	// An export returns mLocalPath unchanged. Otherwise the app's external files directory is
	// used, with a subfolder chosen by MIME prefix.
	String folder = null;
	if (fileMetaData != null && bExport) {
	    folder = fileMetaData.mLocalPath;
	} else {
	    // create lorlador folder if it isn't there
	    folder = context.getApplicationContext().getExternalFilesDir(null)
		    .getAbsolutePath();
	    File bitcasafolder = new File(folder);
	    if (!bitcasafolder.exists()) {
		bitcasafolder.mkdir();
	    }

	    if (fileMetaData != null && fileMetaData.mMime != null) {

		String mime = fileMetaData.mMime;
		// Prefix match: "image/png" goes to Photos, and anything not image, audio or video goes to
		// Documents. A null MIME type uses the base folder itself.
		if (mime.startsWith("image")) {
		    folder = folder + File.separator + "Photos";
		} else if (mime.startsWith("audio")) {
		    folder = folder + File.separator + "Music";
		} else if (mime.startsWith("video")) {
		    folder = folder + File.separator + "Videos";
		} else {
		    folder = folder + File.separator + "Documents";
		}
	    }
	}
	return folder;
    }
    
    /**
     * Returns the corresponding local file name with
     * autoincrement suffix
     * if it already exists
     * @param context
     * @param fileMetaData
     * @return The corresponding local file name with
     * autoincrement suffix if it already exists
     */
    public static File getLocalFileName(
	    Context context, NewInfraFileMetaData fileMetaData) {	
	int index;
	String mLocalPath = fileMetaData.mLocalPath;
	// Check auto-save or Export
	boolean autoSave = false;
	if (fileMetaData.mLocalPath != null
		&& fileMetaData.mLocalPath.length() > 0) {
	    // Auto-Save file
	    autoSave = true;
	}
	String folder = getFolderForMimeType(context, fileMetaData, autoSave);

	// The folder here must match the one used by downloadLorladorFile, so the inside-folder check
	// compares the same paths.
	File fileLocal = new File(folder, fileMetaData.mName);
	String fileLocalName = fileMetaData.mName;
	if (fileLocal.exists()) {
	    // On a clash, a counter goes before the last dot. For example, "a.jpg" becomes "a(1).jpg",
	    // then "a(2).jpg"; "x.tar.gz" becomes "x.tar(1).gz"; "a" becomes "a(1)".
	    index = fileLocalName.lastIndexOf(".");
	    // names without an extension get the suffix at the end
	    if (index < 0) {
		index = fileLocalName.length();
	    }
	    String name = fileLocalName.substring(0, index);
	    String ext_name = fileLocalName.substring(index);
	    int i = 1;
	    while (fileLocal.exists()) {
		fileLocalName = folder + File.separator + name + "(" + i
			+ ")" + ext_name;
		fileLocal = new File(fileLocalName);
		i++;
	    }
	}
	return fileLocal;
    }

    private static boolean isInsideFolder(File file, String folder)
	    throws IOException {
	// A trailing separator is added so "/d/Photos2/f" does not count as inside "/d/Photos".
	String base = new File(folder).getCanonicalPath();
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	return file.getCanonicalPath().startsWith(base);
    }

    public static void startDownload(Context context) {
	LorladorDownloader mDownloader = LorladorDownloader.getInstance();

	// Without a running downloader the service is started. Otherwise the existing instance reloads
	// its queue from the database.
	if (mDownloader == null) {
	    LorladorDownloader.startDownloadService(context);
	    mDownloader = LorladorDownloader.getInstance();
	} else {
	    mDownloader.getFilesToDownloadFromDB();
	}
    }

}
