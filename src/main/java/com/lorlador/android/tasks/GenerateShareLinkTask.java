/*
 * Asks the server for a share link covering the given entries, then on the main thread copies the
 * link to the clipboard and opens an app chooser to send it. doInBackground returns the link or
 * null. After a successful request it deletes two icon files from the image cache, and every
 * handled failure leaves the result null. onPostExecute dismisses the progress dialog and builds
 * one share intent per app that accepts plain-text sends. Finally it drops its activity and dialog
 * references.
 */
package com.lorlador.android.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.LorladorUtil;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GenerateShareLinkTask extends AsyncTask<NewInfraFileMetaData, Void, String> {

    private static final String TAG = GenerateShareLinkTask.class.getSimpleName();

    private FragmentActivity mActivity;
    private DialogFragment mDialog;
    private NewInfraFileMetaData[] mMetas;
    /**
     * Path of an image to attach for messaging apps. It is reset to null at the start of each
     * background run, and the image branches below only apply when it is non-null.
     */
    private String mThumbnailFile = null;

    public GenerateShareLinkTask(FragmentActivity activity, DialogFragment dialog) {
        mActivity = activity;
        if (dialog != null && dialog instanceof DialogFragment) {
            mDialog = dialog;
        }
    }

    @Override
    protected String doInBackground(NewInfraFileMetaData... metas) {

        mMetas = metas;
        String result = null;
        mThumbnailFile = null;
        try {
            // When shareFiles throws, result stays null. Session expiry triggers the expiry
            // handling, and the other handled exceptions are only logged.
            result = NewInfraLorladorApi.getInstance(mActivity).shareFiles(mMetas);
            // Delete thumbnails since they are not used.
            File cacheDir = StorageUtils.getCacheDirectory(mActivity);
            File holder;
            // Removes lorladorIcon0.png and lorladorIcon1.png from the image cache directory. This
            // runs only when shareFiles returned without throwing.
            for (int k = 0; k < 2; k++) {
                holder = new File(cacheDir, "lorladorIcon" + Integer.toString(k) + ".png");
                if (holder.exists()) {
                    holder.delete();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (RequestErrorException ree) {
            ree.printStackTrace();
        } catch (SessionExpiredException see) {
            LorladorUtil.sessionExpired(mActivity.getApplicationContext());
        } catch (NetworkUnavailableException nue) {
            nue.printStackTrace();
        } catch (OTLException oe) {
            oe.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Need to dismiss the progress dialog always, no matter what quit.
        if (mDialog != null && mDialog.getFragmentManager() != null) {
            // dismissAllowingStateLoss() lets this run even after the host activity has saved its
            // state.
            mDialog.dismissAllowingStateLoss();
        }

        // A null result from any failed request leads to the error toast instead of the chooser.
        if (result != null) {
            if (mActivity != null) {
                ClipboardManager clipboard = (ClipboardManager) mActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The label is the clip's description; the link itself is the clip text.
                ClipData clip = ClipData.newPlainText("lorlador_shared_link", result);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mActivity, mActivity.getString(R.string.link_copied),
                        Toast.LENGTH_LONG).show();
            }

            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Lists every activity that can receive a plain-text ACTION_SEND; these are the
            // candidate targets for the chooser.
            List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {

                    String packageName = resolveInfo.activityInfo.packageName;
                    // Package names containing message or mms get an image/png intent with the
                    // thumbnail attached. Apps matching mms read the link from the sms_body extra
                    // rather than EXTRA_TEXT.
                    if (packageName.contains("message") && mThumbnailFile != null) {
                        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                        targetedShareIntent.setType("image/png");
                        targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mThumbnailFile)));
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, result);
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    } else if (packageName.contains("mms") && mThumbnailFile != null) {
                        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                        targetedShareIntent.setType("image/png");
                        targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mThumbnailFile)));
                        targetedShareIntent.putExtra("sms_body", result);
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    } else if (!packageName.equals(mActivity.getApplicationInfo().packageName)) {
                        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                        targetedShareIntent.setType("text/plain");
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
                                result);
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    } 
                    
                }
            }

            // The first collected intent becomes the chooser's base and the rest are added as
            // initial intents, so each target keeps its own extras. With no other target the plain
            // text intent carries the link.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty()
                    ? shareIntent.putExtra(Intent.EXTRA_TEXT, result) : targetedShareIntents.remove(0),
                    mActivity.getString(R.string.dialog_select_app));
            // EXTRA_INITIAL_INTENTS gets what remains after remove(0), so the base target is not
            // listed twice; an empty list adds no extra entries.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[]{}));
            mActivity.startActivity(chooserIntent);

        } else {
            if (mActivity != null) {
                Toast.makeText(mActivity, mActivity.getString(R.string.dialog_generate_share_link_error),
                        Toast.LENGTH_LONG).show();
            }
        }
        // Clearing these after use keeps the finished task from holding on to the activity and
        // dialog.
        mActivity = null;
        mDialog = null;
    }
}
