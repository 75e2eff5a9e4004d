/*
 * Counts, on a background thread, the uploads and pending downloads under the selected item, then
 * builds a grid bottom sheet of quick actions on the UI thread whose entries depend on those
 * counts and on the item's metadata. The click listener is attached in buildSheetMenu before any
 * items exist, and setUpSheetMenuOptions then adds items with ids 1000 to 1009, which the listener
 * switches on. The tapped row view is highlighted while the sheet is open and re-styled when it is
 * dismissed. Actions either add dialogs through the host fragment's FragmentManager or start
 * activities for a result on that fragment's activity.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.cocosw.bottomsheet.BottomSheet;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class QueryDBforQuickActionTask extends AsyncTask<Void, Void, Void>  {
	
	private Context mContext;
	private NewInfraFileMetaData mFileMetaData;
	
	private int mNUploadcountInFolder = 0;  //-- How many items are under the folder that are currently being uploaded?
	/**
	 * Pending downloads on the item's path; together with the upload count, it must be zero for
	 * the delete entry to appear.
	 */
	private int mNdownloadcountInFolder = 0;
	/**
	 * Move is offered only when this is true.
	 */
	private boolean mbFromMyDrive = false;
	 
	/**
	 * Host fragment whose FragmentManager and activity the actions use.
	 */
	private Fragment fragment;
	private View mView;
	
	public  QueryDBforQuickActionTask(View v, Context con, NewInfraFileMetaData file,
			boolean bFromMyDrive, Fragment f) {
		mContext = con;
		mFileMetaData = file;
		mbFromMyDrive = bFromMyDrive;
		fragment = f;
		mView = v;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		NewInfraLorladorDatabase lorladorDB = NewInfraLorladorDatabase.getInstance(mContext);
		ApplicationPreferences pref = new ApplicationPreferences(mContext);
		String email= pref.getEmail();
		
		// Both counts are written here on the worker thread and read only in onPostExecute, which
		// AsyncTask runs after doInBackground has finished.
		mNUploadcountInFolder = lorladorDB.getUploadCountInFolderForAccount(email, mFileMetaData);
		mNdownloadcountInFolder = lorladorDB.getCountDownloadPendingOnPath(mFileMetaData);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Items must be added before show() so the sheet opens with the entries that fit this
		// item.
		BottomSheet boomSheet = buildSheetMenu();
		setUpSheetMenuOptions(boomSheet);
		boomSheet.show();
		// The highlight is set once the sheet is shown, and the dismiss listener swaps it for the
		// checked drawable.
		mView.setBackgroundResource(R.color.action_mode_selection);
		boomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mView.setBackgroundResource(R.drawable.drive_item_checked);
					}
		});
	}

	private BottomSheet buildSheetMenu() {
		 BottomSheet boomSheet = new BottomSheet.Builder(mContext, R.style.BottomSheet_StyleDialog).sheet(R.menu.quick_action_menu).listener(
			      new DialogInterface.OnClickListener() {
			    @Override public void onClick(DialogInterface dialog, int which) {
			      switch (which) {
			        case 1002:
						FlurryAgent.logEvent("Quickaction_sharethis_v1");
						GenerateShareLinkFragment fragment = GenerateShareLinkFragment.newInstance(mFileMetaData);
						// The local variable named fragment shadows the field, so the host
						// fragment has to be reached through the qualified this;
						// commitAllowingStateLoss lets the dialog be added even after the host's
						// state is saved.
						QueryDBforQuickActionTask.this.fragment.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
			          break;
			        case 1008:
						FlurryAgent.logEvent("Quickaction_export_v1");
						Intent intentFolderExplorer = new Intent(mContext,
								FileExplorerActivity.class);
						intentFolderExplorer
								.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
						intentFolderExplorer.putExtra("file_metadata", mFileMetaData);
						// The result returns to the activity with request code 10000, not to the
						// fragment.
						QueryDBforQuickActionTask.this.fragment.getActivity().startActivityForResult(intentFolderExplorer,
				            	10000);
			          break;
			        case 1000:
						// The service is chosen by the current favorite flag, so the same entry
						// both adds and removes a favorite.
						if (mFileMetaData.mIsFavorite)
							LorladorFavoriteService.unfavoriteService(mContext, mFileMetaData);
						else
							LorladorFavoriteService.favoriteService(mContext, mFileMetaData);
			          break;
			        case 1004:
					FlurryAgent.logEvent("Quickaction_openwith_v1");
					
					boolean bOK = false;
					ApplicationPreferences prefs = new ApplicationPreferences(mContext);
					String url = NewInfraLorladorApi.getInstance(mContext).fileUrlBuilderUtil(mFileMetaData);
	
					// A null mime or URL skips the intent and falls through to the error dialog.
					if ((mFileMetaData.mMime != null) && (url != null)) {
						Intent i = new Intent(Intent.ACTION_VIEW);//android.intent.action.VIEW
						String mimetype = null;
						if (mFileMetaData.mMime.startsWith("audio")) {
							mimetype = "audio/*";
						} else if (mFileMetaData.mMime.startsWith("video")) {
							mimetype = "video/*";
						} else if (mFileMetaData.mMime.startsWith("image")) {
							mimetype = "image/*";
						}
						i.setDataAndType(Uri.parse(url), mimetype);
	
						// startActivity is called only when LorladorUtil.isIntentSafe accepts the
						// intent; otherwise bOK stays false.
						if (LorladorUtil.isIntentSafe(mContext, i)) {
							bOK = true;
							mContext.startActivity(i);
						}
	
					}
	
					if (!bOK) {
						ErrorAlertDialogFragment fragmentError = ErrorAlertDialogFragment.newInstance(null,
								mContext.getString(R.string.no_available_application_for_stream), false);
						QueryDBforQuickActionTask.this.fragment.getFragmentManager().beginTransaction().add(fragmentError, null).commitAllowingStateLoss();
					}
			          break;
			        case 1003:
			        	DeleteConfirmationFragment confirmFragment = DeleteConfirmationFragment.newInstance(mFileMetaData);
		        		QueryDBforQuickActionTask.this.fragment.getFragmentManager().beginTransaction().add(confirmFragment, null).commitAllowingStateLoss();
			        	break;
			        case 1009:
			        	// The destination chooser reads a list under "files_to_be_moved", so the
			        	// single item is wrapped in one; the result returns with code 8001.
			        	ArrayList<NewInfraFileMetaData> NewInfraFileMetaDataList2Move = new ArrayList<NewInfraFileMetaData>();
			    		NewInfraFileMetaDataList2Move.add(mFileMetaData);
			    		Intent moveIntent  = new Intent(mContext, FileChooseDestinationActivity.class);
			    		moveIntent.setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION");
			    		moveIntent.putExtra("files_to_be_moved", NewInfraFileMetaDataList2Move);
			    		QueryDBforQuickActionTask.this.fragment.getActivity().startActivityForResult(moveIntent,8001);
			        	break;
			        default:
			          break;
			      }
			    }
			  }).grid().build();
		 return boomSheet;
	}
	
	@SuppressWarnings("deprecation")
	private void setUpSheetMenuOptions(BottomSheet boomSheet) {
		// The menu already holds the entries inflated from R.menu.quick_action_menu, and the
		// entries below are appended to it.
		Menu sheetMenu = boomSheet.getMenu();
		
		// share
		if ( (mFileMetaData.mId != null) &&
		     !("mirror_folder".equalsIgnoreCase(mFileMetaData.mType)) )
			sheetMenu.add(Menu.NONE, 1002, 0, R.string.context_menu_share)
			.setIcon(R.drawable.quickaction_share_background);

		// mType must be non-null here; favorite and export are offered only for items of type
		// "file".
		if (mFileMetaData.mType.equals("file")) {
			
			// favorite
			MenuItem favStar = sheetMenu.add(Menu.NONE, 1000, 0, R.string.context_menu_favorite)
					.setIcon(R.drawable.quickaction_favorite_background);
			// The star icon replaces the background drawable that was just set, so it reflects the
			// current favorite state.
			if (mFileMetaData.mIsFavorite) {
				favStar.setIcon(R.drawable.favorite_pressed);
			} else
				favStar.setIcon(R.drawable.favorite);
			
			// export
			sheetMenu.add(Menu.NONE, 1008, 0, R.string.context_menu_export)
					.setIcon(R.drawable.quickaction_export_background);
		}
		
		// move

		boolean bCanMove = true;
		// Any upload under the item blocks move, and the delete check below likewise needs both
		// this count and the download count to be zero.
		if (mNUploadcountInFolder > 0)  //-- There are items under this folder is being uploaded.
			bCanMove = false;

		if (mNUploadcountInFolder > 0)
			bCanMove = false;

		// mirrored items and the Downloads folder cannot be moved
		if  ((mbFromMyDrive) &&
		     (!mFileMetaData.mIsMirrored) &&
		     (bCanMove) &&
		     !(mFileMetaData.mName.equals("Downloads")) ) {
			sheetMenu.add(Menu.NONE, 1009, 0, R.string.context_menu_move)
					.setIcon(R.drawable.quickaction_move_background);
		}
		// delete
		if (!mFileMetaData.mIsMirrored
				&& (mNUploadcountInFolder == 0)
				&& (mNdownloadcountInFolder == 0))
			sheetMenu.add(Menu.NONE, 1003, 0, R.string.context_menu_delete)
					.setIcon(R.drawable.quickaction_delete_background);
	
	    // stream / open with
		String mime = mFileMetaData.mMime;
		// All four branches use id 1004, so the click handler works out the stream or open type
		// from the mime again; a prefix such as "text" adds no entry.
		if ((mime != null) && (mFileMetaData.mType.equals("file"))) {
			if (mime.startsWith("audio")) {
				sheetMenu.add(Menu.NONE, 1004, 0, R.string.context_menu_stream_with).
						setIcon(R.drawable.quickaction_streamwithmusic_background);
			} else if (mime.startsWith("video")) {
				sheetMenu.add(Menu.NONE, 1004, 0, R.string.context_menu_stream_with).
						setIcon(R.drawable.quickaction_streamwithvideo_background);
			} else if (mime.startsWith("image")) {
				sheetMenu.add(Menu.NONE, 1004, 0, R.string.context_menu_open_with).
						setIcon(R.drawable.quickaction_openwithphoto_background);
			} else if (mime.startsWith("application")) {
				sheetMenu.add(Menu.NONE, 1004, 0, R.string.context_menu_open_with).
						setIcon(R.drawable.quickaction_openwith_background);
			}
		}
	}
}
