/*
 * Shows file items in an AbsListView and manages their multi-selection through a contextual action
 * bar, plus swipe-to-refresh. Selection works only when a subclass has assigned mItemsView and
 * enabled the contextual menu before onActivityCreated runs. Each check or uncheck passes through
 * a MultiChoiceModeListener that adjusts a set of counters (total, mirrored, folder, upload or
 * download in progress, favorited, download completed), and populateMenuItems turns those counters
 * into menu item visibility. getCheckedItems converts the checked rows into file metadata for the
 * share, favorite, delete, open, move and export actions. The counters are saved in
 * onSaveInstanceState, read back when the action mode is recreated, and zeroed when the mode is
 * destroyed.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.adapters.LorladorBaseAdapter;
import com.lorlador.android.adapters.LorladorBaseCursorAdapter;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContextMenuUtils;
import com.lorlador.android.utils.StorageUtil;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

/**
 * {@link BaseListFragment} is responsible for showing several items in the
 * screen with help of AbsListView views like ListView or GridView. These items
 * can be single selected or multi-selected. {@link BaseListFragment} class
 * handles the multi-selected items through a contextual action mode.
 * 
 * By default there is no selectable items. To add this feature explicitly, user
 * should call setShowContextualMenu() method and set the flag true.
 * 
 */
public class BaseListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	protected static final int LIST_VIEW_ID = 10000;
	protected AbsListView mItemsView;
	protected BaseAdapter mItemsAdapter;
	protected NewInfraLorladorApi mApi;
	protected FragmentManager mFragmentManager;
	protected boolean mReloading = false;
	protected PauseOnScrollListener mImageLoaderScrollListener;
	/**
	 * Current contextual action mode. It is set on each check toggle or when the mode is recreated
	 * from saved state, and cleared in onDestroyActionMode; populateMenuItems reads its menu, so
	 * it must be non-null there.
	 */
	protected ActionMode mActionMode;
	/**
	 * Read only in onActivityCreated, so setShowContextualMenu must be called before that callback
	 * for the list to support selection.
	 */
	private boolean mShowContextualMenu = false;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Selection counters are kept up to date step by step in onItemCheckedStateChanged rather than
	 * recomputed from the list; they drive populateMenuItems and are saved under the keys declared
	 * below.
	 */
	private int mNumberOfCheckedItem = 0;
	private int mNumberOfCheckedItemIsMirrored = 0;
	private int mNumberOfCheckedItemIsAFolder = 0;
	private int mNumberOfCheckedFolderIsUploadInProgress = 0;
	/**
	 * Changed only for metadata-backed items, whether or not they are folders; cursor rows never
	 * change it.
	 */
	private int mNumberOfCheckedFolderIsDownloadInProgress = 0;
	private int mNumberOfCheckedItemIsFavorited = 0;
	private int mNumberOfCheckedItemIsDownloadCompleted = 0;
	/**
	 * When true, isCheckedItemFavorited reads is_favorited instead of download_type, and
	 * populateMenuItems treats selected folders like files.
	 */
	private boolean mbIsAlbum = false;
	protected NewInfraLorladorDatabase mDb;
	protected ApplicationPreferences mPref;
	private static final String N_CHECKED = "Number_Of_Checked_Item";
	private static final String IS_ALBUM = "is_album";
	private static final String N_CHECKED_IS_MIRRORED = "Number_Of_Checked_Item_Is_Mirrored";
	private static final String N_CHECKED_IS_A_FOLDER = "Number_Of_Checked_Item_Is_AFolder";
	private static final String N_CHECKED_IS_UPLOAD_IN_PROGRESS = "Number_Of_Checked_Item_IsUploadInProgress";
	private static final String N_CHECKED_IS_DOWNLOAD_IN_PROGRESS = "Number_Of_Checked_Item_IsDownloadInProgress";
	private static final String N_CHECKED_IS_FAVORITED = "Number_Of_Checked_Item_IsFavorited";
	private static final String N_CHECKED_FILE_IS_DOWNLOAD_COMPLETED = "Number_Of_Checked_File_Is_Download_Completed";
	/**
	 * Kept from onActivityCreated until onCreateActionMode uses it once to restore the counters;
	 * it is then cleared.
	 */
	private Bundle mSavedInstanceState = null;
	private SearchView mSearchView;
	protected NetworkRefreshListener mRefreshListener;

	/**
	 * Receives user swipes forwarded by onRefresh, together with the swipe layout; it is
	 * registered through setRefreshListener.
	 */
	public static interface NetworkRefreshListener {
		public void onNetworkRefresh(boolean userInitiated,
				SwipeRefreshLayout swipeRefresh);
	}

	/**
	 * Gets the shared API and database instances and creates the preferences; the upload and
	 * download checks used during selection query mDb with mPref's email, so these must be ready
	 * first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApi = NewInfraLorladorApi.getInstance(getActivity());
		mFragmentManager = getActivity().getSupportFragmentManager();
		mDb = NewInfraLorladorDatabase.getInstance(getActivity());
		mPref = new ApplicationPreferences(getActivity());
		// Allow us to add action items to the action bar
		setHasOptionsMenu(true);
	}

	/**
	 * Stores the restored state, and switches the view to modal multi-choice only if mItemsView
	 * already exists and the contextual menu flag is set; otherwise the list has no selection
	 * support.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSavedInstanceState = savedInstanceState;
		if (mItemsView != null && mShowContextualMenu) {
			// Associate the ListView to use contextual menu when the user does
			// a longpress
			mItemsView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mItemsView
					.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

						@Override
						public boolean onActionItemClicked(
								ActionMode mode, MenuItem item) {

							ArrayList<NewInfraFileMetaData> selectedFiles = null;
							boolean actionHandeled = false;
							int menuItemId = item.getItemId();

							// Every action works on the whole current checked set, and files has
							// one slot per checked item.
							selectedFiles = getCheckedItems();
							NewInfraFileMetaData[] files = selectedFiles
									.toArray(new NewInfraFileMetaData[selectedFiles
											.size()]);
							if (files != null) {
								switch (menuItemId) {
								// The share dialog receives all selected files at once.
								case R.id.context_menu_share:
									GenerateShareLinkFragment share = GenerateShareLinkFragment
											.newInstance(files);
									share.show(
											getFragmentManager(),
											GenerateShareLinkFragment.FRAGMENT_TAG);
									actionHandeled = true;
									break;

								case R.id.context_menu_favorite:
									LorladorFavoriteService.favoriteService(
											getActivity(), files);
									actionHandeled = true;
									break;

								case R.id.context_menu_unfavorite:
									LorladorFavoriteService
											.unfavoriteService(
													getActivity(), files);
									actionHandeled = true;
									break;

								case R.id.context_menu_delete:
									DeleteConfirmationFragment deleteConfirmation = DeleteConfirmationFragment
											.newInstance(files);
									deleteConfirmation
											.show(getFragmentManager(),
													DeleteConfirmationFragment.FRAGMENT_TAG);
									actionHandeled = true;
									break;

								// Uses only the first selected file. populateMenuItems makes this
								// item visible when exactly one item is counted, none of them is a
								// folder and album mode is off.
								case R.id.context_menu_stream_with:
									NewInfraFileMetaData file = files[0];
									LorladorUtil.openFileWith(getSelf(),
											file);
									actionHandeled = true;
									break;

								// Move sends the ArrayList, while export below sends the array.
								// Both are started through the activity, so their results (request
								// codes 8001 and 10000) arrive in the activity's onActivityResult
								// rather than this fragment's.
								case R.id.context_menu_move:
									final Intent moveFiles = new Intent(
											getActivity(),
											FileChooseDestinationActivity.class);
									moveFiles
											.setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION");
									moveFiles
											.putExtra(
													"files_to_be_moved",
													selectedFiles);
									getActivity().startActivityForResult(
											moveFiles, 8001);
									actionHandeled = true;
									break;
								case R.id.context_menu_export:
									final Intent fileExplorer = new Intent(
											getActivity(),
											FileExplorerActivity.class);
									fileExplorer
											.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
									fileExplorer.putExtra(
											"file_metadatas",
											files);
									getActivity()
											.startActivityForResult(
													fileExplorer,
													10000);
									actionHandeled = true;
									break;

								}
							}
							// Action picked, so close the CAB
							mode.finish();
							// An unrecognized id returns false, but the mode has already been
							// finished either way.
							return actionHandeled;
						}

						// Clears the mode before passing it to the adapter, then zeroes every
						// counter and the album flag so the next selection starts from zero.
						@Override
						public void onDestroyActionMode(ActionMode mode) {

							mActionMode = null;
							updateActionModeOnAdapter();
							mNumberOfCheckedItem = 0;
							mNumberOfCheckedItemIsMirrored = 0;
							mNumberOfCheckedItemIsAFolder = 0;
							mNumberOfCheckedFolderIsUploadInProgress = 0;
							mNumberOfCheckedFolderIsDownloadInProgress = 0;
							mNumberOfCheckedItemIsFavorited = 0;
							mNumberOfCheckedItemIsDownloadCompleted = 0;
							mbIsAlbum = false;
						}

						// Runs on each check toggle. It records the mode, sets the title from the
						// view's own checked count, then adjusts the counters according to the
						// item's properties. Example: checking a folder row whose pending-upload
						// query returns rows and whose favorite column reads 1 raises the total,
						// folder, folder-upload and favorited counters by one each.
						@Override
						public void onItemCheckedStateChanged(
								ActionMode mode, int position, long id,
								boolean checked) {

							mActionMode = mode;
							updateActionModeOnAdapter();
							int count = mItemsView.getCheckedItemCount();
							updateActionModeTitle(mode, count);

							Object object = mItemsView
									.getItemAtPosition(position);
							// Mirrored folders cannot be selected
							if (object instanceof Cursor
									&& isCheckedItemMirroredFolder((Cursor) object)) {
								// Checking a mirrored folder is reverted immediately and no
								// counter changes. When an uncheck leaves nothing checked, the
								// mode is finished.
								if (checked) {
									mItemsView.setItemChecked(position,
											false);
								} else {
									if (mItemsView.getCheckedItemCount() <= 0) {
										mode.finish();
									}
								}

							} else {

								if (object instanceof Cursor) {
									if (isCheckedItemMirrored((Cursor) object)) {
										if (checked) {
											mNumberOfCheckedItemIsMirrored++;
										} else {
											mNumberOfCheckedItemIsMirrored--;
										}
									}

									if (isCheckedItemAFolder((Cursor) object)) {
										if (checked) {
											mNumberOfCheckedItemIsAFolder++;
										} else {
											mNumberOfCheckedItemIsAFolder--;
										}
										// Upload state is looked up only for folders, and each
										// lookup runs a database query.
										if (isCheckedItemUploadInProgress((Cursor) object)) {
											if (checked) {
												mNumberOfCheckedFolderIsUploadInProgress++;
											} else {
												mNumberOfCheckedFolderIsUploadInProgress--;
											}
										}
									}

									if (isCheckedItemFavorited((Cursor) object)) {
										if (checked) {
											mNumberOfCheckedItemIsFavorited++;
										} else {
											mNumberOfCheckedItemIsFavorited--;
										}
									}

									if (isCheckedItemDownloadCompleted((Cursor) object)) {
										if (checked) {
											mNumberOfCheckedItemIsDownloadCompleted++;
										} else {
											mNumberOfCheckedItemIsDownloadCompleted--;
										}
									}

								} else if (object instanceof NewInfraFileMetaData) {
									if (isCheckedItemMirrored((NewInfraFileMetaData) object)) {
										if (checked) {
											mNumberOfCheckedItemIsMirrored++;
										} else {
											mNumberOfCheckedItemIsMirrored--;
										}
									}

									// Download progress is checked for every metadata item, not
									// just folders.
									if (isCheckedItemInDownloadProgress((NewInfraFileMetaData) object)) {
										if (checked) {
											mNumberOfCheckedFolderIsDownloadInProgress++;
										} else {
											mNumberOfCheckedFolderIsDownloadInProgress--;
										}
									}

									if (isCheckedItemAFolder((NewInfraFileMetaData) object)) {
										if (checked) {
											mNumberOfCheckedItemIsAFolder++;
										} else {
											mNumberOfCheckedItemIsAFolder--;
										}
										if (isCheckedItemUploadInProgress((NewInfraFileMetaData) object)) {
											if (checked) {
												mNumberOfCheckedFolderIsUploadInProgress++;
											} else {
												mNumberOfCheckedFolderIsUploadInProgress--;
											}
										}
									}

									if (isCheckedItemFavorited((NewInfraFileMetaData) object)) {
										if (checked) {
											mNumberOfCheckedItemIsFavorited++;
										} else {
											mNumberOfCheckedItemIsFavorited--;
										}
									}

									if (isCheckedItemDownloadCompleted((NewInfraFileMetaData) object)) {
										if (checked) {
											mNumberOfCheckedItemIsDownloadCompleted++;
										} else {
											mNumberOfCheckedItemIsDownloadCompleted--;
										}
									}
								}

								// The total counts only items that passed the mirrored-folder
								// filter above.
								if (checked) {
									mNumberOfCheckedItem++;
								} else {
									mNumberOfCheckedItem--;
								}
								// Menu visibility is recomputed after every counted toggle.
								populateMenuItems();
							}

						}

						// Inflates the contextual menu. Only for the first mode created after
						// onActivityCreated received saved state does it reload the counters
						// written by onSaveInstanceState; otherwise the counters keep their
						// current values.
						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {

							mode.getMenuInflater().inflate(
									R.menu.abs_list_contextual_menu, menu);
							if (mSavedInstanceState != null) {
								mActionMode = mode;
								mNumberOfCheckedItem = mSavedInstanceState
										.getInt(N_CHECKED);
								mNumberOfCheckedItemIsMirrored = mSavedInstanceState
										.getInt(N_CHECKED_IS_MIRRORED);
								mNumberOfCheckedItemIsAFolder = mSavedInstanceState
										.getInt(N_CHECKED_IS_A_FOLDER);
								mNumberOfCheckedFolderIsUploadInProgress = mSavedInstanceState
										.getInt(N_CHECKED_IS_UPLOAD_IN_PROGRESS);
								mNumberOfCheckedFolderIsDownloadInProgress = mSavedInstanceState
										.getInt(N_CHECKED_IS_DOWNLOAD_IN_PROGRESS);
								mbIsAlbum = mSavedInstanceState
										.getBoolean(IS_ALBUM);
								mNumberOfCheckedItemIsFavorited = mSavedInstanceState
										.getInt(N_CHECKED_IS_FAVORITED);
								mNumberOfCheckedItemIsDownloadCompleted = mSavedInstanceState
										.getInt(N_CHECKED_FILE_IS_DOWNLOAD_COMPLETED);
								// Needs mActionMode assigned just above, because populateMenuItems
								// reads the menu from it.
								populateMenuItems();
								// Cleared so that later modes in the same fragment instance do not
								// reload the saved counts.
								mSavedInstanceState = null;
							}

							return true;
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {

							// Setting the status bar color is only available from API 21, hence
							// the version check and the NewApi suppression.
							if (Build.VERSION.SDK_INT >= 21) {
								getActivity()
										.getWindow()
										.setStatusBarColor(
												getActivity()
														.getResources()
														.getColor(
																R.color.primaryDark));
							}

							int count = mItemsView.getCheckedItemCount();
							// Move is offered only in FileStructureFragment. This runs on every
							// prepare, including the one triggered when populateMenuItems
							// invalidates the mode, so move is hidden again here for other
							// fragments.
							if (!(BaseListFragment.this instanceof FileStructureFragment)) {
								MenuItem move = menu
										.findItem(R.id.context_menu_move);
								move.setVisible(false);
							}

							updateActionModeTitle(mode, count);
							return true;
						}

					});
		}

	}

	/**
	 * Returns true if the item is a mirrored folder.
	 */
	private boolean isCheckedItemMirroredFolder(Cursor cursor) {
		// Returns false when the cursor has no item_type column or the value is null; the
		// comparison ignores case.
		boolean isMirroredFolder = false;
		int typeColumnIndex = cursor
				.getColumnIndex("item_type");
		if (typeColumnIndex > -1) {
			if (!cursor.isNull(typeColumnIndex))
				isMirroredFolder = cursor.getString(typeColumnIndex)
						.equalsIgnoreCase("mirror_folder");

		}
		return isMirroredFolder;
	}

	/**
	 * Saves every selection counter and the album flag, so a recreated action mode can rebuild
	 * menu visibility without walking the checked items again. The keys must match the ones read
	 * in onCreateActionMode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(N_CHECKED, mNumberOfCheckedItem);
		outState.putInt(N_CHECKED_IS_MIRRORED, mNumberOfCheckedItemIsMirrored);
		outState.putInt(N_CHECKED_IS_A_FOLDER, mNumberOfCheckedItemIsAFolder);
		outState.putInt(N_CHECKED_IS_UPLOAD_IN_PROGRESS,
				mNumberOfCheckedFolderIsUploadInProgress);
		outState.putInt(N_CHECKED_IS_DOWNLOAD_IN_PROGRESS,
				mNumberOfCheckedFolderIsDownloadInProgress);
		outState.putBoolean(IS_ALBUM, mbIsAlbum);
		outState.putInt(N_CHECKED_IS_FAVORITED,
				mNumberOfCheckedItemIsFavorited);
		outState.putInt(N_CHECKED_FILE_IS_DOWNLOAD_COMPLETED,
				mNumberOfCheckedItemIsDownloadCompleted);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Formats the count into the context_selected_count string; it is called on every toggle and
	 * every prepare.
	 */
	@SuppressLint("NewApi")
	private void updateActionModeTitle(ActionMode actionMode, int count) {

		actionMode.setTitle(getString(R.string.context_selected_count, count));

	}

	/**
	 * Passes the current mode, or null after destruction, to the adapter if it is one of the two
	 * known adapter types; any other adapter is left untouched.
	 */
	private void updateActionModeOnAdapter() {

		if (mItemsAdapter instanceof LorladorBaseAdapter) {
			((LorladorBaseAdapter) mItemsAdapter).setActionMode(mActionMode);
		} else if (mItemsAdapter instanceof LorladorBaseCursorAdapter) {
			((LorladorBaseCursorAdapter) mItemsAdapter)
					.setActionMode(mActionMode);
		}
	}

	/**
	 * Lets the anonymous listener pass this fragment to LorladorUtil.openFileWith, since inside
	 * the listener this refers to the listener itself.
	 */
	private Fragment getSelf() {

		return this;
	}

	/**
	 * Builds the floating context menu through ContextMenuUtils, keyed on this fragment's runtime
	 * class.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		ContextMenuUtils.menuCreator(getClass(), menu, v, menuInfo);
	}

	/**
	 * Ids 1000 to 1004 and 1009 are handed to ContextMenuUtils, with 1000 handed on only when the
	 * external storage check passes; in every case these ids report handled. Any other id falls
	 * through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		case 1000:
			if (StorageUtil.checkExternalStorageWithMessage(getActivity())) {
				ContextMenuUtils.menuSelected(this, item);
			}
			break;
		case 1001:
			ContextMenuUtils.menuSelected(this, item);
			break;
		case 1002:
			ContextMenuUtils.menuSelected(this, item);
			break;
		case 1003:
			ContextMenuUtils.menuSelected(this, item);
			break;
		case 1004:
			ContextMenuUtils.menuSelected(this, item);
			break;
		case 1009:
			ContextMenuUtils.menuSelected(this, item);
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Must be called after a menu with menu_search has been inflated, because the lookup and cast
	 * assume that item has a SearchView action view. It binds the hosting activity's searchable
	 * configuration.
	 */
	public void createSearchView(Menu menu) {
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		MenuItem search = menu.findItem(R.id.menu_search);
		mSearchView = (SearchView) search.getActionView();
		mSearchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));

	}

	/**
	 * Without a listener, onRefresh does nothing.
	 */
	protected void setRefreshListener(NetworkRefreshListener listener) {
		mRefreshListener = listener;
	}

	// If the items selectable and find a menubar, then use this method to set
	// the mShowContextualMenu flag to show contextual menu
	protected void setShowContextualMenu(boolean showContextualMenu) {

		// Takes effect only if it is set before onActivityCreated configures the view.
		mShowContextualMenu = showContextualMenu;
	}

	/**
	 * Method to return the metadata of the checked items.
	 * 
	 * @return list of the checked files
	 */
	@SuppressLint("NewApi")
	private ArrayList<NewInfraFileMetaData> getCheckedItems() {

		// Unchecked positions can remain in this array with a false value, so each entry's value
		// is tested. Cursor rows are copied into new metadata objects. Metadata items are added as
		// they are, and an item of any other type adds a null entry.
		SparseBooleanArray sba = mItemsView.getCheckedItemPositions();
		ArrayList<NewInfraFileMetaData> files = new ArrayList<NewInfraFileMetaData>();
		if (sba != null) {
			int size = sba.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					NewInfraFileMetaData file = null;
					int position = sba.keyAt(i);
					boolean checked = sba.valueAt(i);
					Object object = mItemsView.getItemAtPosition(position);
					if (checked) {
						if (object instanceof Cursor) {
							file = new NewInfraFileMetaData();

							NewInfraFileMetaData.mapMetaFromCursor(
									(Cursor) mItemsView
											.getItemAtPosition(position), file);

						} else if (object instanceof NewInfraFileMetaData) {
							file = (NewInfraFileMetaData) object;
						}

						files.add(file);

					}
				}
			}
		}

		return files;
	}

	/**
	 * Returns true if the item is mirrored.
	 */
	private boolean isCheckedItemMirrored(Cursor cursor) {

		// Only the value 1 counts as mirrored; a missing column gives false.
		boolean isMirrored = false;

		int mirroredColumnIndex = cursor
				.getColumnIndex("is_mirrored");

		if (mirroredColumnIndex > -1) {
			if (cursor.getInt(mirroredColumnIndex) == 1) {
				isMirrored = true;
			} else {
				isMirrored = false;
			}
		}

		return isMirrored;
	}

	private boolean isCheckedItemMirrored(NewInfraFileMetaData file) {

		return file.mIsMirrored;
	}

	/**
	 * Returns true if the item is a Folder.
	 */
	private boolean isCheckedItemAFolder(Cursor cursor) {

		// Plain folders and mirrored folders both count, ignoring case; a missing column or a null
		// value gives false.
		boolean isFolder = false;

		int typeColumnIndex = cursor
				.getColumnIndex("item_type");

		if (typeColumnIndex > -1) {
			if (!cursor.isNull(typeColumnIndex)) {
				if (cursor.getString(typeColumnIndex).equalsIgnoreCase(
						"folder")
						|| cursor.getString(typeColumnIndex).equalsIgnoreCase(
								"mirror_folder")) {
					isFolder = true;
				}
			}
		}

		return isFolder;
	}

	/**
	 * Returns true if the item is Favourited.
	 */
	private boolean isCheckedItemFavorited(Cursor cursor) {

		// Outside album mode the flag comes from the download_type column, and in album mode from
		// is_favorited. Either way only the value 1 counts, and a missing column gives false.
		boolean bFavorited = false;

		int typeColumnIndex = cursor
				.getColumnIndex("download_type");

		if (mbIsAlbum) {
			typeColumnIndex = cursor.getColumnIndex("is_favorited");
		}

		if (typeColumnIndex > -1) {
			if (cursor.getInt(typeColumnIndex) == 1) {
				bFavorited = true;
			} else {
				bFavorited = false;
			}
		}

		return bFavorited;
	}

	/**
	 * Returns true if the item is Favourited.
	 */
	private boolean isCheckedItemFavorited(NewInfraFileMetaData file) {

		return file.mIsFavorite;
	}

	/**
	 * Returns true if the item's download is completed
	 */
	private boolean isCheckedItemDownloadCompleted(Cursor cursor) {

		// Only the value 1 in the downloaded column counts; a missing column gives false.
		boolean downloadCompleted = false;

		int typeColumnIndex = cursor
				.getColumnIndex("downloaded");

		if (typeColumnIndex > -1) {
			if (cursor.getInt(typeColumnIndex) == 1) {
				downloadCompleted = true;

			} else {
				downloadCompleted = false;
			}
		}

		return downloadCompleted;
	}

	/**
	 * Returns true if the item's download is completed
	 */
	private boolean isCheckedItemDownloadCompleted(NewInfraFileMetaData file) {

		return file.mDownloadComplete;
	}

	/**
	 * Returns true if the selected item is a Folder.
	 */
	private boolean isCheckedItemAFolder(NewInfraFileMetaData file) {

		// Putting the constant first makes a null type return false instead of throwing.
		return "folder".equalsIgnoreCase(file.mType)
				|| "mirror_folder"
						.equalsIgnoreCase(file.mType);
	}

	/**
	 * Returns true if the item is being Uploaded.
	 */
	private boolean isCheckedItemUploadInProgress(NewInfraFileMetaData file) {

		// Counts the uploads in this folder for the account whose email is stored in preferences;
		// any positive count means an upload is in progress.
		boolean uploadInProgress = false;

		if (mDb.getUploadCountInFolderForAccount(mPref.getEmail(), file) > 0) {

			uploadInProgress = true;
		}
		return uploadInProgress;
	}

	/**
	 * Returns true if the selected Folder is being Uploaded.
	 */
	private boolean isCheckedItemUploadInProgress(Cursor cursor) {

		// Reads the row's id and counts the rows the database returns as pending uploads for it,
		// closing that cursor after counting. A missing id column or a null id means no upload.
		boolean uploadInProgress = false;
		String id = null;

		int typeColumnIndex = cursor.getColumnIndex("id");

		if (typeColumnIndex > -1) {
			id = cursor.getString(typeColumnIndex);
		}

		if (id != null) {

			int uploadcount = 0;
			Cursor c = mDb.getPendingUploadForAccount(mPref.getEmail(), id,
					-1, -1L, 0);

			if (c != null) {
				uploadcount = c.getCount();
				c.close();
			}

			if (uploadcount > 0) {

				uploadInProgress = true;
			}
		}

		return uploadInProgress;
	}

	/**
	 * Returns true if the item is being Downloaded.
	 */
	private boolean isCheckedItemInDownloadProgress(NewInfraFileMetaData file) {

		// Any positive count of pending downloads on the file's path means a download is in
		// progress.
		return (mDb.getCountDownloadPendingOnPath(file) > 0);
	}

	public void reload() {

		if (!isAdded()) {
			return;
		}
	}

	/**
	 * Menu items which are visible or invisible (enabled or disabled) will be
	 * populated here.
	 * 
	 */
	private void populateMenuItems() {

		// Requires an active action mode; the listener callbacks that call this assign mActionMode
		// first.
		Menu menu = mActionMode.getMenu();

		MenuItem favorite = menu.findItem(R.id.context_menu_favorite);
		MenuItem unFavorite = menu.findItem(R.id.context_menu_unfavorite);
		MenuItem stream = menu.findItem(R.id.context_menu_stream_with);
		MenuItem export = menu.findItem(R.id.context_menu_export);
		MenuItem delete = menu.findItem(R.id.context_menu_delete);
		MenuItem move = menu.findItem(R.id.context_menu_move);

		// Four counters are clamped to zero here before use; the total, favorited and
		// download-in-progress counters are not.
		if (mNumberOfCheckedItemIsMirrored < 0) {
			mNumberOfCheckedItemIsMirrored = 0;
		}

		if (mNumberOfCheckedItemIsAFolder < 0) {
			mNumberOfCheckedItemIsAFolder = 0;
		}

		if (mNumberOfCheckedFolderIsUploadInProgress < 0) {
			mNumberOfCheckedFolderIsUploadInProgress = 0;
		}

		if (mNumberOfCheckedItemIsDownloadCompleted < 0) {
			mNumberOfCheckedItemIsDownloadCompleted = 0;
		}

		// multiples folders selected OR mixture of folders and files
		// do not show favourite, stream and export menu options.
		// An album can contain both file and folder types, so it is
		// excluded here.
		if ((mNumberOfCheckedItemIsAFolder > 0) && (!mbIsAlbum)) {
			favorite.setVisible(false);
			stream.setVisible(false);
			export.setVisible(false);
			unFavorite.setVisible(false);
		}
		// multiples files selected
		// disable stream option if more than one selected
		else if ((mNumberOfCheckedItemIsAFolder == 0)
				|| (mNumberOfCheckedItemIsAFolder > 0 && (mbIsAlbum))) {
			// Example: with three files checked and two favorited, 2 equals neither 3 nor 0, so
			// both favorite and unfavorite are hidden.
			if (mNumberOfCheckedItemIsFavorited == mNumberOfCheckedItem) {
				// all favorited: only allow unfavorite
				favorite.setVisible(false);
				unFavorite.setVisible(true);
			} else if (mNumberOfCheckedItemIsFavorited == 0) {
				// none favorited: only allow favorite
				favorite.setVisible(true);
				unFavorite.setVisible(false);
			} else {
				favorite.setVisible(false);
				unFavorite.setVisible(false);
			}

			// Export is shown whenever no folder is selected, or whenever album mode is on.
			export.setVisible(true);

			// In album mode, or when no items are counted, the stream item keeps its current
			// visibility.
			if (!mbIsAlbum) {
				if (mNumberOfCheckedItem > 1) {
					stream.setVisible(false);
				}
				// single file selected
				else if (mNumberOfCheckedItem == 1) {
					stream.setVisible(true);
				}
			}
		}

		// Any mirrored item in the selection hides delete.
		if (mNumberOfCheckedItemIsMirrored > 0) {
			delete.setVisible(false);
		} else if (mNumberOfCheckedItemIsMirrored == 0) {
			delete.setVisible(true);
		}

		// Any mirrored item or uploading folder hides both move and delete. Move is absent from
		// some menus, hence the null checks. Example: two plain files with no uploads show move.
		if (mNumberOfCheckedItemIsMirrored > 0
				|| mNumberOfCheckedFolderIsUploadInProgress > 0) {
			if (move != null) {
				move.setVisible(false);
			}
			delete.setVisible(false);
		} else if (mNumberOfCheckedItemIsMirrored == 0
				&& mNumberOfCheckedFolderIsUploadInProgress == 0
				&& move != null && mNumberOfCheckedItem > 0) {
			move.setVisible(true);
		}
		// Invalidating runs onPrepareActionMode again, which reapplies the title and the move
		// restriction.
		mActionMode.invalidate();
	}

	/**
	 * Returns {@link SwipeRefreshLayout} associated with this fragment.
	 * 
	 * @return Swipe refresh layout
	 */
	public SwipeRefreshLayout getRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	/**
	 * Swipe gestures always report userInitiated as true.
	 */
	@Override
	public void onRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onNetworkRefresh(true, mSwipeRefreshLayout);
		}
	}

	/**
	 * Sets the refresh spinner's end position to half the theme's action bar height; for example,
	 * a 56dp bar gives a 28dp end offset. mSwipeRefreshLayout must be assigned and the fragment
	 * attached.
	 */
	public void setSwipeOffsetPosition() {
		TypedValue typed_value = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.actionBarSize,
				typed_value, true);
		mSwipeRefreshLayout.setProgressViewOffset(false, 0, getResources()
				.getDimensionPixelSize(typed_value.resourceId) / 2);
	}

}
