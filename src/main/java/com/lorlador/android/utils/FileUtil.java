/*
 * Picks icons and thumbnails for remote file metadata and local files, sorts files by MIME type
 * and extension, and downloads remote files to local paths with progress callbacks. Icon choice
 * runs through sIconMap, a static table from extension to drawable that is filled once in the
 * static initializer and read by both the remote and the local lookup methods. Downloads go
 * through downloadFile, which takes the URL and size from the metadata, and then
 * downloadFileFromURL, which reports to a FileDownloadListener. Apart from the nested listener
 * interface, every method is static and works only on its arguments and the shared table.
 */
package com.lorlador.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Chunk size in bytes for each read and write in downloadFileFromURL, so progress is reported
     * at most once per 4096-byte chunk.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Maps a lowercase extension, without its dot, to a drawable id. Lookups are case-sensitive,
     * so "PHOTO.JPG" gives the key "JPG", finds nothing and falls back to the unknown-file icon.
     */
    private static HashMap<String, Integer> sIconMap = new HashMap<String, Integer>();

    /**
     * MIME types that isDocument matches by exact, case-sensitive equality, so a value with
     * parameters such as "text/plain; charset=utf-8" does not match.
     */
    private static final String DOCUMENT_TYPE[] = { "application/msword",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/rtf", "application/vnd.oasis.opendocument.text",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/pdf", "application/postscript", "text/plain",
            "application/vnd.ms-htmlhelp" };

    static {
        // Runs once when the class loads, before any lookup can read the map. An extension added
        // here is picked up by both getMetaFileIconByExtension and
        // getDefaultLocalFileIconByExtension.
        sIconMap.put("doc", R.drawable.ic_file_word);
        sIconMap.put("docx", R.drawable.ic_file_word);
        sIconMap.put("odt", R.drawable.ic_file_word);
        sIconMap.put("rtf", R.drawable.ic_file_generic);
        sIconMap.put("txt", R.drawable.ic_file_generic);

        sIconMap.put("ppt", R.drawable.ic_file_ppt);
        sIconMap.put("pptx", R.drawable.ic_file_ppt);
        sIconMap.put("odp", R.drawable.ic_file_ppt);

        sIconMap.put("mp3", R.drawable.ic_file_audio);
        sIconMap.put("wav", R.drawable.ic_file_audio);
        sIconMap.put("wma", R.drawable.ic_file_audio);
        sIconMap.put("ogg", R.drawable.ic_file_audio);
        sIconMap.put("mid", R.drawable.ic_file_audio);
        sIconMap.put("xmf", R.drawable.ic_file_audio);
        sIconMap.put("mxmf", R.drawable.ic_file_audio);
        sIconMap.put("rttl", R.drawable.ic_file_audio);
        sIconMap.put("rtx", R.drawable.ic_file_audio);
        sIconMap.put("ota", R.drawable.ic_file_audio);
        sIconMap.put("imy", R.drawable.ic_file_audio);
        sIconMap.put("m4a", R.drawable.ic_file_audio);
        sIconMap.put("flac", R.drawable.ic_file_audio);

        sIconMap.put("jpg", R.drawable.ic_file_image);
        sIconMap.put("jpeg", R.drawable.ic_file_image);
        sIconMap.put("gif", R.drawable.ic_file_image);
        sIconMap.put("png", R.drawable.ic_file_image);
        sIconMap.put("psd", R.drawable.ic_file_image);
        sIconMap.put("tif", R.drawable.ic_file_image);
        sIconMap.put("tiff", R.drawable.ic_file_image);
        sIconMap.put("svg", R.drawable.ic_file_image);
        sIconMap.put("arw", R.drawable.ic_file_image);
        sIconMap.put("crw", R.drawable.ic_file_image);
        sIconMap.put("dng", R.drawable.ic_file_image);
        sIconMap.put("kdc", R.drawable.ic_file_image);
        sIconMap.put("mrw", R.drawable.ic_file_image);
        sIconMap.put("nef", R.drawable.ic_file_image);
        sIconMap.put("bmp", R.drawable.ic_file_image);
        sIconMap.put("pef", R.drawable.ic_file_image);
        sIconMap.put("raf", R.drawable.ic_file_image);

        sIconMap.put("f4v", R.drawable.ic_file_video);
        sIconMap.put("m4v", R.drawable.ic_file_video);
        sIconMap.put("mov", R.drawable.ic_file_video);
        sIconMap.put("webm", R.drawable.ic_file_video);
        sIconMap.put("3gp", R.drawable.ic_file_video);
        sIconMap.put("asf", R.drawable.ic_file_video);
        sIconMap.put("avi", R.drawable.ic_file_video);
        sIconMap.put("mp4", R.drawable.ic_file_video);
        sIconMap.put("mpg", R.drawable.ic_file_video);
        sIconMap.put("mpeg", R.drawable.ic_file_video);
        sIconMap.put("rm", R.drawable.ic_file_video);
        sIconMap.put("swf", R.drawable.ic_file_video);
        sIconMap.put("wmv", R.drawable.ic_file_video);
        sIconMap.put("mkv", R.drawable.ic_file_video);

        sIconMap.put("ods", R.drawable.ic_file_xls);
        sIconMap.put("xls", R.drawable.ic_file_xls);
        sIconMap.put("xlsx", R.drawable.ic_file_xls);

        sIconMap.put("7zip", R.drawable.ic_file_zip);
        sIconMap.put("gzip", R.drawable.ic_file_zip);
        sIconMap.put("rar", R.drawable.ic_file_zip);
        sIconMap.put("tar", R.drawable.ic_file_zip);
        sIconMap.put("zip", R.drawable.ic_file_zip);

        sIconMap.put("pdf", R.drawable.ic_file_pdf);

    }

    /**
     * Returns the text from the last slash to the end, slash included, so "/a/b/c" gives "/c".
     * With no slash, lastIndexOf gives -1 and substring(-1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String getParentPath(String currentPath) {
        int lastSlash = currentPath.lastIndexOf("/");
        String parent = currentPath.substring(lastSlash, currentPath.length());
        return parent;
    }

    /**
     * Starts from the MIME or extension icon and replaces it for folder types. Only non-folder
     * image or video entries with a positive size get a "medium" thumbnail URL from the API. The
     * drawable is shown while loading and whenever the URL stays null, so folders and other files
     * show just their icon.
     */
    public static void setMetaFileIcon(Context context, ImageView iv, NewInfraFileMetaData file) {

        String mime = file.mMime;
        String type = file.mType;

        int drawableId = getMetaFileIcon(file);

        String thumbUrl = null;
        // This check must come before the plain "folder" case, which would otherwise catch
        // camera-backup folders first.
        if ("folder".equalsIgnoreCase(type) && file.mIsCameraBackupFolder) {
            drawableId = R.drawable.camera_uploads_folder_ios_and_72x72;
        } else if ("mirror_folder".equalsIgnoreCase(type)) {
            drawableId = R.drawable.ic_mirrored_folder;
        } else if ("folder".equalsIgnoreCase(type)) {
            drawableId = R.drawable.ic_file_folder;
        } else if (mime != null && file.mSize != null && Long.valueOf(file.mSize) > 0) {
            if (mime.startsWith("image") || mime.startsWith("video")) {
                NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(context);
                thumbUrl = api.getThumbnailUrl(file, "medium");
            }
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .showImageForEmptyUri(drawableId).showImageOnLoading(drawableId)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        // When thumbUrl is null the loader has no URI and shows the showImageForEmptyUri drawable;
        // loaded images are cached in memory and on disk.
        ImageLoader.getInstance().displayImage(thumbUrl, iv, options);
    }

    public static void setLocalFileIcon(Context context, ImageView iv, File f) {

        // This runs for every file, directories included, before the directory override, so a
        // directory whose name ends in "apk" still goes through getPackageIcon.
        Drawable drawable = getDefaultLocalFileIconByExtension(context, f);
        if (f.isDirectory()) {
            drawable = context.getResources().getDrawable(R.drawable.ic_file_folder);
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .showImageForEmptyUri(drawable).showImageOnLoading(drawable)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        ImageLoader.getInstance().displayImage(Uri.fromFile(f).toString(), iv, options);
    }

    /**
     * A broad MIME family wins over the extension: MIME "image/png" on a file named "scan.pdf"
     * gives the image icon. A null MIME, or another one such as "application/pdf", falls through
     * to the extension table.
     */
    public static int getMetaFileIcon(NewInfraFileMetaData file) {
        int result;
        String mime = file.mMime;
        if (mime != null) {
            if (mime.startsWith("image")) {
                result = R.drawable.ic_file_image;
            } else if (mime.startsWith("audio")) {
                result = R.drawable.ic_file_audio;
            } else if (mime.startsWith("video")) {
                result = R.drawable.ic_file_video;
            } else {
                result = getMetaFileIconByExtension(file);
            }
        } else {
            result = getMetaFileIconByExtension(file);
        }
        return result;
    }

    public static int getMetaFileIconByExtension(NewInfraFileMetaData mFile) {

        int result = R.drawable.ic_file_unknown;

        // With no dot, lastIndexOf gives -1 and the whole name becomes the key, so a file named
        // "zip" gets the zip icon while "README" gets the unknown icon. A name ending in a dot
        // gives an empty key, which matches nothing.
        int extensionStart = mFile.mName.lastIndexOf(".");
        String extension = mFile.mName.substring(extensionStart + 1,
                mFile.mName.length());
        Integer icon = sIconMap.get(extension);
        if (icon != null) {
            result = icon;
        }

        return result;
    }

    /**
     * Names ending in "apk", with or without a dot, go to getPackageIcon and skip the table. Other
     * names use the same extension rule as getMetaFileIconByExtension and default to the unknown
     * icon.
     */
    public static Drawable getDefaultLocalFileIconByExtension(Context context, File file) {

        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_file_unknown);

        if (file.getName().endsWith("apk")) {
            drawable = getPackageIcon(context, file);
        } else {
            int extensionStart = file.getName().lastIndexOf(".");
            String extension = file.getName().substring(extensionStart + 1,
                    file.getName().length());

            Integer icon = sIconMap.get(extension);
            if (icon != null) {
                drawable = context.getResources().getDrawable(icon);
            }
        }
        return drawable;
    }

    /**
     * Turns the file name into a package name and asks the PackageManager for the icon of that
     * installed app. An uninstalled package, or a name with no dash, falls back to the
     * unknown-file icon.
     */
    public static Drawable getPackageIcon(Context context, File file) {

        Drawable drawable = null;
        // For example, "org.sample.app-3.apk" yields "org.sample.app", which must match an
        // installed package for its icon to be found.
        String packageName = extractPackageName(file.getName());

        if (packageName != null) {
            try {
                drawable = context.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                drawable = context.getResources().getDrawable(R.drawable.ic_file_unknown);
            }
        } else {
            drawable = context.getResources().getDrawable(R.drawable.ic_file_unknown);
        }

        return drawable;

    }

    public static String extractPackageName(String fileName) {
        // Returns the file name up to its last dash, or null if it has none.
        int lastDash = fileName.lastIndexOf("-");
        if (lastDash > -1) {
            return fileName.substring(0, lastDash);
        } else {
            return null;
        }
    }

    /**
     * Returns 1000 for audio, 1003 for video and 1001 for image, each matched by prefix and
     * checked in that order. It returns 1002 for an exact DOCUMENT_TYPE match, and 1004 for null
     * or any other MIME.
     */
    public static int getFileTypeFromMime(String mime) {
        int result = 1004;
        if (mime != null) {
            if (mime.startsWith("audio")) {
                result = 1000;
            } else if (mime.startsWith("video")) {
                result = 1003;
            } else if (mime.startsWith("image")) {
                result = 1001;
            } else if (isDocument(mime)) {
                result = 1002;
            }
        }
        return result;
    }

    /**
     * Linear scan over the twelve entries; the caller has already ruled out null.
     */
    private static boolean isDocument(String mime) {
        final int length = DOCUMENT_TYPE.length;
        for (int i = 0; i < length; i++) {
            if (mime.equals(DOCUMENT_TYPE[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the references into a new typed array without cloning the elements. System.arraycopy
     * throws ArrayStoreException if any element is not a NewInfraFileMetaData, and null elements
     * pass through.
     */
    public static NewInfraFileMetaData[] convertParcelableArrayToFileMetaDataArray(
            Parcelable[] data) {
        NewInfraFileMetaData[] dest = new NewInfraFileMetaData[data.length];
        System.arraycopy(data, 0, dest, 0, data.length);
        return dest;
    }

    /**
     * Reverse copy of the same references into a Parcelable array; the elements are shared with
     * the source array.
     */
    public static Parcelable[] convertFileMetaDataArrayToParcelableArray(
            NewInfraFileMetaData[] dataMeta) {
        Parcelable[] dest = new Parcelable[dataMeta.length];
        System.arraycopy(dataMeta, 0, dest, 0, dataMeta.length);
        return dest;
    }

    /**
     * Cuts the path at the last place the file name occurs, so ("a.txt", "/docs/a.txt") gives
     * "/docs/" with the trailing slash kept. Null or empty arguments, or a name not found in the
     * path, give null.
     */
    public static String getFileParentPathFromPath(String filename, String filepath) {
        String parentPath = null;
        if (filename != null && filename.length() > 0 && filepath != null
                && filepath.length() > 0) {
            int i = filepath.lastIndexOf(filename);
            if (i != -1) {
                parentPath = filepath.substring(0, i);
            }
        }
        return parentPath;
    }

    /**
     * Same dot rule as the icon lookup: "archive.tar.gz" gives "gz", and a name without a dot
     * comes back whole.
     */
    public static String getFileExtension(NewInfraFileMetaData file) {

        int extensionStart = file.mName.lastIndexOf(".");
        String extension = file.mName.substring(extensionStart + 1,
                file.mName.length());

        return extension;
    }

    /**
     * Only audio whose name ends in "mp3" returns false; video, image and every other MIME keep
     * the default true. mMime must not be null, since startsWith is called on it directly.
     */
    public static boolean requiresTranscoding(NewInfraFileMetaData file) {

        boolean result = true;
        String mime = file.mMime;

        if (mime.startsWith("audio")) {
            if (file.mName.endsWith("mp3")) {
                result = false;
            }
        } else if (mime.startsWith("video")) {
            result = true;
        } else if (mime.startsWith("image")) {
            result = true;
        }
        return result;
    }

    /**
     * Names the photo with a 14-digit yyyyMMddHHmmss UTC stamp plus ".jpg" in the public DCIM
     * directory. It then starts the camera with that file as output, using request code 6000,
     * which the caller's onActivityResult receives. The returned path lets the caller find the
     * file later. It is null, and no camera starts, when the DCIM directory does not exist. Two
     * captures in the same second get the same name.
     */
    public static String uploadPhotoFromCamera(Activity context) {
        String dateFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String filename = sdf.format(new Date());

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String imgPath = null;
        String imageName = filename;
        imageName += ".jpg";

        // The image path is set to a public directory, if it fails returns null
        File image = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), imageName);

        if (!image.getParentFile().exists()) {
            LogUtil.e(TAG, "DCIM directory is invalid: " + image.getPath());
        } else {
            imgPath = image.getPath();
            Uri uriSavedImage = Uri.fromFile(image);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
            context.startActivityForResult(takePictureIntent, 6000);
        }
        return imgPath;
    }

    /**
     * Gets the download URL and expected byte size from the metadata through the API singleton,
     * then hands off to downloadFileFromURL. A null mSize throws before any request is made.
     */
    public static void downloadFile(Context context, NewInfraFileMetaData metaData,
            String file, FileDownloadListener listener, boolean ignoreLocalCache)
            throws IOException, SessionExpiredException, OTLException,
            RequestErrorException {

        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(context);
        String fileUrl = api.fileUrlBuilderUtil(metaData);

        long fileSize = Long.valueOf(metaData.mSize);

        downloadFileFromURL(fileUrl, fileSize, file, listener, ignoreLocalCache);

    }

    /**
     * A local file whose length equals fileSize counts as already downloaded unless
     * ignoreLocalCache is set. Otherwise the file is fetched with GET and overwritten.
     * Interrupting the calling thread stops the copy loop at its next check.
     */
    public static void downloadFileFromURL(String fileUrl, long fileSize, String file,
            FileDownloadListener listener, boolean ignoreLocalCache)
            throws IOException, SessionExpiredException,
            OTLException, RequestErrorException {

        File tmpFile = new File(file);
        LogUtil.d("File download", "File exists: " + tmpFile.exists()
                + ", file size: " + tmpFile.length() + ", should be "
                + fileSize);

        // For example, a cached file of 500 bytes against a fileSize of 1000 triggers a new
        // download, while a matching 1000 bytes skips the network.
        if (ignoreLocalCache || !tmpFile.exists()
                || tmpFile.length() != fileSize) {
            HttpURLConnection urlConnection;
            InputStream input = null;
            BufferedInputStream is = null;
            FileOutputStream fos = null;
            BufferedOutputStream os = null;
            int responseCode;

            try {
                URL url = new URL(fileUrl);
                LogUtil.d("File download", "Create connection to " + fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                // Called for every response before the 200 check. Any exception it raises goes to
                // the catch below, which deletes the target file.
                NewInfraLorladorApi.checkRequestResponse(urlConnection);

                // A status other than 200 that passes checkRequestResponse writes nothing and
                // fires no callback.
                if (responseCode == 200) {
                    input = urlConnection.getInputStream();
                    is = new BufferedInputStream(input);
                    fos = new FileOutputStream(tmpFile);
                    os = new BufferedOutputStream(fos);

                    byte data[] = new byte[BUFFER_SIZE];
                    long totalBytes = 0;
                    int percentage = 0;
                    int previousPercentage = 0;
                    // The interrupt flag is checked before each chunk, so an interrupt takes
                    // effect once the current read returns.
                    while (!Thread.currentThread().isInterrupted()) {
                        int read = is.read(data, 0, BUFFER_SIZE);
                        if (read < 0) {
                            break;
                        }

                        os.write(data, 0, read);

                        if (listener != null) {
                            totalBytes += read;
                            // Whole percent of the expected size, computed in long so large files
                            // cannot overflow. With fileSize 20000, one chunk gives 20 and two
                            // give 40. Only changed values are reported, and with a listener
                            // fileSize must be non-zero because it is the divisor.
                            percentage = (int) ((totalBytes * 100) / fileSize);
                            if (percentage != previousPercentage) {
                                previousPercentage = percentage;
                                listener.onProgressUpdate(previousPercentage);
                            }
                        }
                    }

                    // Flush the copied data, also when interrupted
                    os.flush();

                    // When interrupted with a listener, the partial file is deleted and onCancel
                    // replaces onFileReady. Without a listener, the partial file stays in place.
                    if (listener != null) {
                        if (Thread.currentThread().isInterrupted()) {
                            tmpFile.delete();
                            listener.onCancel();
                            return;
                        }
                        listener.onFileReady(tmpFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                // Any failure deletes the target, calls onCancel and rethrows the same exception,
                // so both the listener and the caller learn of it.
                e.printStackTrace();
                tmpFile.delete();
                if (listener != null) {
                    listener.onCancel();
                }
                throw e;
            } finally {
                // Streams are closed only if an input stream was obtained, outer wrappers first.
                // An IOException while closing is printed and not rethrown.
                if (input != null) {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Cache hit: no network and no progress callbacks, just onFileReady with the existing
            // file's path.
            if (listener != null) {
                listener.onFileReady(tmpFile.getAbsolutePath());
            }
        }

    }

    /**
     * Callbacks from downloadFileFromURL: onProgressUpdate for each changed whole percent, then
     * onFileReady with the absolute path, or onCancel after an interrupt or a failure.
     */
    public interface FileDownloadListener {
        public void onProgressUpdate(int percentage);

        public void onFileReady(String absolutePath);

        public void onCancel();

    }

}
