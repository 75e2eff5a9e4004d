package com.lorlador.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.PhotosFragment;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorFavoriteService;

import java.util.ArrayList;

/**
 * Builds and handles the long-press menu for a file row; the item ids added in menuCreator are the
 * ids menuSelected switches on, so both must change together.
 */
public class ContextMenuUtils {

    private static final String TAG = ContextMenuUtils.class.getSimpleName();

    /**
     * Utility to use in onCreateContextMenu of fragments to create menu items for delete, rename,
     * share, stream, favorite and export of the selected file.
     *
     * @param className  Calling class. It can be this class in case of nested contextual menu.
     * @param menu       ContextMenu of calling fragment/activity
     * @param v          View on which calling fragment is triggered.
     * @param menuInfo   Used to custom menu.
     */
    public static void menuCreator(Class className, ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // menuInfo must be an AdapterContextMenuInfo and the long-pressed row's tag a
        // NewInfraFileMetaData, or the casts throw ClassCastException.
        Context context = v.getContext();
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        NewInfraFileMetaData file = (NewInfraFileMetaData) info.targetView.getTag();
        String fileType = file.mType;
        String mime = file.mMime;
        boolean favorite = file.mIsFavorite;

        // Only FileStructureFragment and PhotosFragment get items; any other class leaves the menu
        // empty.
        if (className.equals(FileStructureFragment.class)) {
            // Delete and rename need a path and are never offered for mirrored items; share needs
            // only a path.
            if (file.getPath() != null && !file.mIsMirrored) {
                menu.add(Menu.NONE, 1003, Menu.NONE,
                        context.getString(R.string.context_menu_delete));
                menu.add(Menu.NONE, 1010, Menu.NONE,
                        context.getString(R.string.rename_title));
            }
            if (file.getPath() != null) {
                menu.add(Menu.NONE, 1002, Menu.NONE,
                        context.getString(R.string.context_menu_share));
            }
            // Stream is offered only for files whose MIME starts with audio, video or image, e.g.
            // "video/mp4"; a null MIME gets no stream item.
            if ("file".equals(fileType) && mime != null
                    && (mime.startsWith("audio") || mime.startsWith("video") || mime.startsWith("image"))) {
                menu.add(Menu.NONE, 1004, Menu.NONE,
                        context.getString(R.string.context_menu_stream_with));
            }

            // Add and remove favorite are mutually exclusive, chosen by the file's current
            // favorite flag.
            if ("file".equals(fileType) && !favorite) {
                menu.add(Menu.NONE, 1000, Menu.NONE,
                        context.getString(R.string.context_menu_add_to_favorite));
            }

            if ("file".equals(fileType) && favorite) {
                menu.add(Menu.NONE, 1001, Menu.NONE,
                        context.getString(R.string.context_menu_remove_from_favorite));
            }
            if ("file".equals(fileType)) {
                menu.add(Menu.NONE, 1008, Menu.NONE,
                        context.getString(R.string.context_menu_export));
            }
        } else if (className.equals(PhotosFragment.class)) {
            // The photos list checks neither path nor type, so share and one favorite item are
            // always added.
            if (!file.mIsMirrored) {
                menu.add(Menu.NONE, 1003, Menu.NONE,
                        context.getString(R.string.context_menu_delete));
            }
            menu.add(Menu.NONE, 1002, Menu.NONE,
                    context.getString(R.string.context_menu_share));

            if (file.mIsFavorite) {
                menu.add(Menu.NONE, 1001, Menu.NONE,
                        context.getString(R.string.context_menu_remove_from_favorite));
            } else {
                menu.add(Menu.NONE, 1000, Menu.NONE,
                        context.getString(R.string.context_menu_add_to_favorite));
            }
        }
    }

    /**
     * Utility to use in onContextItemSelected of fragments to handle menu item click for favorite,
     * share, delete, stream, export, move and rename.
     *
     * @param fragment Calling fragment. It can be this fragment in case of nested
     *                 contextual menu.
     * @param item     Menu item selected by user.
     */
    public static void menuSelected(Fragment fragment, MenuItem item) {

        // The menu info must come from an AdapterView long press; the target row's tag is the file
        // acted on.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        NewInfraFileMetaData file = (NewInfraFileMetaData) info.targetView.getTag();
        switch (id) {
        case 1000: {
            // Favoriting also starts a download, and unfavoriting cancels it, so the two cases
            // stay symmetric. The favorite service does both when the downloader isn't running.
            LorladorFavoriteService.favoriteService(fragment.getActivity(), file);
            if (LorladorDownloader.getInstance() != null) {
                LorladorDownloader.getInstance().downloadFile(file);
            }
        }
            break;
        case 1001: {
            LorladorFavoriteService.unfavoriteService(fragment.getActivity(), file);
            if (LorladorDownloader.getInstance() != null) {
                LorladorDownloader.getInstance().cancelDownloadFile(file, fragment.getActivity());
            }
        }
            break;
        case 1003: {// show confirmation dialog to delete it.
            DeleteConfirmationFragment confirm = DeleteConfirmationFragment.newInstance(file);
            // commitAllowingStateLoss lets the dialog be added even after the activity saved its
            // state, where commit would throw.
            fragment.getFragmentManager().beginTransaction().add(confirm, null).commitAllowingStateLoss();
        }
            break;
        case 1002: {
            GenerateShareLinkFragment share = GenerateShareLinkFragment.newInstance(file);

            fragment.getFragmentManager().beginTransaction().add(share, null).commitAllowingStateLoss();
        }
            break;
        case 1004: {
            LorladorUtil.openFileWith(fragment, file);
        }
            break;
        case 1008: {
            Intent intent = new Intent(fragment.getActivity(), FileExplorerActivity.class);
            intent.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
            intent.putExtra("file_metadata", file);
            // Started from the activity, so request code 10000 is delivered to the activity's
            // onActivityResult, not the fragment's.
            fragment.getActivity().startActivityForResult(intent, 10000);
        }
            break;
        case 1009: {
            // The move screen takes a list, so the single file is wrapped in a one-element list.
            ArrayList<NewInfraFileMetaData> listOfFilesToMove = new ArrayList<NewInfraFileMetaData>();
            listOfFilesToMove.add(file);
            Intent intent = new Intent(fragment.getActivity(), FileChooseDestinationActivity.class);
            intent.setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION");
            intent.putExtra("files_to_be_moved", listOfFilesToMove);
            fragment.getActivity().startActivityForResult(intent, 8001);
        }
            break;
        case 1010: {
            RenameDialogFragment rename = RenameDialogFragment.newInstance(file);
            fragment.getFragmentManager().beginTransaction().add(rename, RenameDialogFragment.FRAGMENT_TAG).commitAllowingStateLoss();
        }
            break;
        }

    }

}
