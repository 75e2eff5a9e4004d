/*
 * Lists the contents of one local directory in a ListView and lets the user tick files, or confirm
 * the current folder, then returns a result through the hosting FileExplorerActivity. Each
 * directory level is its own fragment instance pushed onto the back stack. A background
 * OpenDirectoryTask lists the folder, and its result feeds a FileAdapter whose checkboxes write
 * into the activity's shared upload path list. Checkbox states for each directory are kept in the
 * activity's map keyed by path, so they come back when the user returns to that folder. The
 * launching intent's action decides whether the confirm button returns a download destination,
 * returns the chosen upload files, or starts an upload.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.SoftLinkedFile;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.SparseBooleanArrayParcelable;
import com.lorlador.android.utils.StorageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * File Explorer to choose files and folders to upload or download to/from cloud.
 */
public class FileExplorerFragment extends Fragment {

    private static final String TAG = FileExplorerFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = TAG;

    private TextView mSelectedFileCountTextView;

    private ListView mListView;

    /**
     * Absolute path of the directory shown; "/" is treated as a virtual root that may list storage
     * volumes instead of a real folder.
     */
    private String mCurrentPath;

    /**
     * Read once from the launching intent and compared against the download-destination action
     * wherever the mode matters.
     */
    private String mCurrentActivityAction;

    private ArrayList<SoftLinkedFile> mFiles;

    private FileAdapter mAdapter;

    private TextView mEmptyFolderTextView;

    private TextView mCurrentPathTextView;

    /**
     * Checked state per list position for this directory only; positions index mFiles, so they
     * line up only while the listing order stays the same. The same object is stored in the
     * activity's map.
     */
    private SparseBooleanArrayParcelable mCheckBoxes;

    private PauseOnScrollListener mPauseOnScollListener;

    private OpenDirectoryTask mOpenDirectoryTask;

    private Button mCancel;

    private Button mUpload;

    /**
     * A null path is accepted here and becomes "/" in onCreate.
     */
    public static FileExplorerFragment newInstance(String path) {
        final FileExplorerFragment f = new FileExplorerFragment();

        final Bundle args = new Bundle();
        args.putString("absolute_parent_path", path);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as mCurrentPath survive
        // rotation.
        setRetainInstance(true);
        mCurrentPath = getArguments().getString("absolute_parent_path");
        if (null == mCurrentPath) {
            mCurrentPath = "/";
        }

        mCurrentActivityAction = getActivity().getIntent().getAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_explorer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView)view.findViewById(R.id.file_explorer_list);
        mPauseOnScollListener = new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true);
        mListView.setOnScrollListener(mPauseOnScollListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // FileAdapter.getView tags each row with its File.
                File file = (File)view.getTag();

                // Opening a directory pushes a new fragment for the child path onto the back
                // stack, so Back returns to this level.
                if (file.isDirectory()) { // if it's a directory switch fragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    FileExplorerFragment fragment = FileExplorerFragment.newInstance(file.getAbsolutePath());
                    transaction.replace(R.id.general_fragment_container, fragment);
                    transaction.addToBackStack(null);
                    // Commits even if the activity state was already saved, accepting that this
                    // transaction may be lost on restore.
                    transaction.commitAllowingStateLoss();
                } else { // it's a file, just check the checkbox
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.list_file_explorer_item_checkbox);

                    // setChecked fires the listener set in getView only when the state changes, so
                    // clicking an already ticked file changes nothing.
                    checkBox.setChecked(true); // will automatically add to files to be uploaded too
                }
            }
        });

        View headerView = view.findViewById(R.id.file_explorer_header_view);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header acts as "up": Back pops to the parent directory fragment, or leaves
                // the activity at the first level.
                getActivity().onBackPressed();
            }
        });

        mCurrentPathTextView = (TextView)headerView.findViewById(R.id.file_level_name);
        // The primary storage root gets a fixed label; any other path shows its last segment, e.g.
        // "/storage/emulated/0/DCIM" shows "DCIM", while "/" gives an empty title.
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(mCurrentPath)) {
            mCurrentPathTextView.setText(R.string.upload_explorer_default_path);
        } else {
            int index = mCurrentPath.lastIndexOf("/");
            String directory = mCurrentPath.substring(index + 1, mCurrentPath.length());

            mCurrentPathTextView.setText(directory);
        }

        mEmptyFolderTextView = (TextView)view.findViewById(R.id.file_explorer_list_empty_view);
        // Shown as the empty view while loading; onPostExecute replaces the text only if the
        // listing is empty.
        mEmptyFolderTextView.setText(R.string.folder_loading_message); // show loading message at first

        mListView.setEmptyView(mEmptyFolderTextView);

        // Looked up by path so that ticks made earlier in this directory are restored.
        mCheckBoxes = ((FileExplorerActivity)getActivity()).getCheckBoxesMap()
                .get(mCurrentPath);

        if (null == mCheckBoxes) { // per each directory we save the checkboxes separately, and they're retained
            mCheckBoxes = new SparseBooleanArrayParcelable();
            ((FileExplorerActivity)getActivity()).getCheckBoxesMap().put(mCurrentPath, mCheckBoxes);
        }

        mSelectedFileCountTextView = (TextView)view.findViewById(R.id.file_explorer_selected_text);

        // fill buttons

        mCancel = (Button)view.findViewById(R.id.file_explorer_cancel_button);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mUpload = (Button)view.findViewById(R.id.file_explorer_upload_button);

        // In download-destination mode the button confirms the current folder rather than selected
        // files.
        if (mCurrentActivityAction.equals("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY")) {
            mUpload.setText(R.string.file_explorer_download_here);
        } else {
            mUpload.setText(R.string.upload_choose_location_upload_button);
        }

        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {

                    // Download-destination flow: every metadata object gets mLocalPath set to the
                    // current folder and goes back under the same extra key it arrived with,
                    // single or array.
                    if (mCurrentActivityAction.equals("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY")) {
                        Intent data = new Intent();

                        // add the selected dest folder to the intent
                        Intent activityIntent = getActivity().getIntent();

                        Parcelable[] p = activityIntent.getParcelableArrayExtra("file_metadatas");
                        // No array means the caller passed a single metadata object under
                        // "file_metadata".
                        if (p == null)
                        {
                            NewInfraFileMetaData afileTobeDownloaded =
                                    activityIntent.getParcelableExtra("file_metadata");
                            afileTobeDownloaded.mLocalPath = mCurrentPath;
                            data.putExtra("file_metadata", afileTobeDownloaded);
                        }
                        else
                        {
                            NewInfraFileMetaData [] fileTobeDownloaded = FileUtil.convertParcelableArrayToFileMetaDataArray(p);
                            for (NewInfraFileMetaData file : fileTobeDownloaded)
                            {
                                file.mLocalPath = mCurrentPath;
                            }
                            data.putExtra("file_metadatas", fileTobeDownloaded);
                        }

                        if (getActivity() != null) {
                            // Result code 3006 marks a download destination; the upload branches
                            // use 3004.
                            getActivity().setResult(3006, data);
                        }
                    } else {

                        // The choose-destination upload action hands the selected paths back to
                        // the caller instead of uploading here.
                        if(getActivity().getIntent() != null && getActivity().getIntent().getAction() != null &&
                                getActivity().getIntent().getAction().equals("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION")) {

                            Intent intent = new Intent();

                            // add files to be uploaded to intent
                            intent.putExtra("files_to_be_uploaded",
                                    ((FileExplorerActivity)getActivity()).getFilesToUploadList());

                            getActivity().setResult(3004, intent);
                        } else {
                            ((FileExplorerActivity)getActivity()).upload();

                            Intent intent = new Intent();

                            if (getActivity() != null) {
                                getActivity().setResult(3004, intent);
                            }
                        }
                    }

                    // Every branch sets its result before the activity finishes.
                    getActivity().finish();
                }
            }
        });

        // A new task runs each time the view is created; onDestroyView cancels it.
        mOpenDirectoryTask = new OpenDirectoryTask();
        mOpenDirectoryTask.execute(new String[] {mCurrentPath});

        // Button and counter reflect the shared upload list straight away, including files ticked
        // in other directories.
        updateUploadButton();

        setupSelectedFileCount();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onPostExecute from touching this fragment's views after they are
        // destroyed.
        mOpenDirectoryTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Counts selected paths across all directories, not just this one: 0 shows a prompt with the
     * upload or download verb, 1 the singular text, and more the plural text with the count.
     */
    private void setupSelectedFileCount() {
        final int count = ((FileExplorerActivity)getActivity()).getFilesToUploadList().size();
        final String selectedFileCount;

         if (count == 0) {
             if (mCurrentActivityAction.equals("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY")) {
                 selectedFileCount = getString(R.string.upload_explorer_select_items,
                         getString(R.string.explorer_action_download_from), getString(R.string.app_name));
             } else {
                 selectedFileCount = getString(R.string.upload_explorer_select_items,
                         getString(R.string.explorer_action_upload_to), getString(R.string.app_name));
             }
        } else if (count == 1) {
            selectedFileCount = getString(R.string.upload_explorer_item_selected, getString(R.string.app_name));
        } else {
            selectedFileCount = getString(R.string.upload_explorer_items_selected,
            count, getString(R.string.app_name));
        }
        mSelectedFileCountTextView.setText(selectedFileCount);
    }

    /**
     * In download-destination mode the button depends only on whether the current folder is
     * writable; in other modes it needs at least one selected file.
     */
    private void updateUploadButton() {
        int count = ((FileExplorerActivity)getActivity()).getFilesToUploadList().size();

        if (mCurrentActivityAction.equals("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY")) {

            File f = new File(mCurrentPath);

            LogUtil.i(TAG, "f.canWrite() " + mCurrentPath + f.canWrite() + " canExecute "+f.canExecute());

            mUpload.setEnabled(f.canWrite());
        } else if (count > 0) {
            mUpload.setEnabled(true);
        } else {
            mUpload.setEnabled(false);
        }
    }

    /**
     * Entries are absolute paths; the checkbox guards keep the same path from being added twice.
     */
    private void addFileForUpload(String path) {
        ((FileExplorerActivity)getActivity()).getFilesToUploadList().add(path);
    }

    /**
     * Removes the entry equal to this path from the shared list.
     */
    private void removeFileForUpload(String path) {
        ((FileExplorerActivity)getActivity()).getFilesToUploadList().remove(path);
    }

    /**
     * Lists a directory off the main thread and binds the result on the main thread.
     */
    private class OpenDirectoryTask extends AsyncTask<String, Void, ArrayList<SoftLinkedFile>> {

        @Override
        protected ArrayList<SoftLinkedFile> doInBackground(String... paths) {
            final String path = paths[0];
            LogUtil.d(TAG, "opening directory: " +path);
            ArrayList<SoftLinkedFile> dirFiles = new ArrayList<SoftLinkedFile>();
            // At the virtual root, with more than one storage volume, each volume becomes an entry
            // named by its map key; on SDK 19 and above in download-destination mode, only the
            // primary external storage is listed.
            if (path.equals("/")) {

                final Map<String, File> allDrives = StorageUtil.getExternalSdCardPath();

                if (allDrives.size() > 1
                        && (LorladorUtil.getSDKVersion() < 19 || !mCurrentActivityAction
                        .equals("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY"))) {

                    for (Map.Entry<String, File> entry : allDrives.entrySet()) {
                        final String key = entry.getKey();
                        final File value = entry.getValue();

                        SoftLinkedFile slf = new SoftLinkedFile(key, value);
                        dirFiles.add(slf);
                    }
                } else {
                    dirFiles = StorageUtil.listFiles(Environment.getExternalStorageDirectory()
                            .getAbsolutePath());
                }
            } else {
                String targetpath = path;
                dirFiles = StorageUtil.listFiles(targetpath);
            }
            return dirFiles;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mEmptyFolderTextView.setText(R.string.folder_loading_message);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<SoftLinkedFile> files) {
            // A null activity means the fragment was detached before the listing finished, and the
            // result is dropped.
            if (getActivity() != null) {
                mFiles = files;

                // The layout id is unused here because getView inflates its own row layout.
                mAdapter = new FileAdapter(getActivity(), -1, mFiles);
                mListView.setAdapter(mAdapter);

                // The ListView shows mEmptyFolderTextView by itself; only its text needs to change
                // from the loading message.
                if (mFiles.size() == 0) {
                    if (mCurrentActivityAction.equals("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY")) {
                        mEmptyFolderTextView.setText(R.string.file_explorer_no_subfolders);
                    } else {
                        mEmptyFolderTextView.setText(R.string.folder_empty_message);
                    }
                }
            }
        }

    }

    /**
     * Binds SoftLinkedFile entries to rows with an icon, display name, size and date for files,
     * and a checkbox only for files.
     */
    private class FileAdapter extends ArrayAdapter<SoftLinkedFile> {
        private Context mContext;
        private ArrayList<SoftLinkedFile> mFiles;
        private LayoutInflater mLayoutInflater;
        private SimpleDateFormat mSdf;

        public FileAdapter(Context context, int textViewResourceId, ArrayList<SoftLinkedFile> files) {
            super(context, textViewResourceId, files);

            mContext = context;
            mFiles = files;
            mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Dates render in a short form such as "3/7/2015".
            mSdf = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Rows are recycled, so the listener, texts and checked state are all reset on every
            // bind.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_file_explorer_item, parent, false);
            }

            // these are used inside the onCheckedChanged listener, so they need to be final
            final File file = mFiles.get(position).getFile();
            final String softlinkedName = mFiles.get(position).getSoftname();

            ImageView icon = (ImageView)view.findViewById(R.id.list_file_explorer_item_icon);
            TextView title = (TextView)view.findViewById(R.id.list_file_explorer_item_title);
            TextView info = (TextView)view.findViewById(R.id.list_file_explorer_item_info);
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.list_file_explorer_item_checkbox);

            // The listener is replaced before setChecked is called below, so rebinding triggers
            // this position's listener. Because it compares against mCheckBoxes, the upload list
            // is left unchanged.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final String path = file.getAbsolutePath();

                    // A path is added or removed only when the new state differs from the stored
                    // one, so repeated events cause no duplicates or spurious removals.
                    if (isChecked && !mCheckBoxes.get(position)) {
                        addFileForUpload(path);
                    } else if (!isChecked && mCheckBoxes.get(position)) {
                        removeFileForUpload(path);
                    }
                    mCheckBoxes.put(position, isChecked);
                    ((FileExplorerActivity)getActivity()).getCheckBoxesMap().put(mCurrentPath, mCheckBoxes);
                    // Updates the counter and button state after every real toggle.
                    setupSelectedFileCount();
                    updateUploadButton();
                }
            });

            FileUtil.setLocalFileIcon(mContext, icon, file);

            title.setText(softlinkedName);

            if (!file.isDirectory()) {
                info.setVisibility(View.VISIBLE);
                // Size text comes from StorageUtil with its flag set to true, followed by the
                // last-modified date.
                info.setText(StorageUtil.humanReadableByteCount(file.length(), true)
                        + ", " + mSdf.format(new Date(file.lastModified())));

                checkBox.setVisibility(View.VISIBLE);
                if (mCheckBoxes.get(position))
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
            } else {
                // Directories are opened by a row click rather than ticked, so they have no info
                // line or checkbox.
                info.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            }

            // The tag is read by the item click listener in onViewCreated.
            view.setTag(file);

            return view;
        }
    }
}
