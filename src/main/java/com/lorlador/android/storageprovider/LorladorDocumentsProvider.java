/*
 * Answers document picker calls by building a SAFCursor with the caller's projection, or a default
 * one when the caller passes none, and letting ProviderUtil fill it. A root is listed only while
 * an access token is stored. For listing children, the root's id ProviderUtil.ROOT is turned into
 * the empty parent id. Open, create, delete and search go to ProviderUtil unchanged. A thumbnail
 * is looked up as a file under the app files directory and opened read-only.
 */
package com.lorlador.android.storageprovider;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.utils.ProviderUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Offers the user's drive to the system document picker, under the authority
 * ProviderUtil.AUTHORITY. Every call is handed on to ProviderUtil, which fills the SAFCursor rows
 * and does the transfers.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class LorladorDocumentsProvider extends DocumentsProvider {

    private static final String TAG = LorladorDocumentsProvider.class.getSimpleName();

    /**
     * Columns for roots when the projection is null; queryRoots fills these five for its one row.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID };

    /**
     * Columns for documents when the projection is null; ProviderUtil decides which of them get
     * values.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_ICON };

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each call fetches ProviderUtil through getInstance instead.
        return true;
    }

    /**
     * One root, the drive, whose document is ProviderUtil.ROOT. It is offered only while an account
     * is signed in.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        final SAFCursor result = new SAFCursor(resolveRootProjection(projection));
        // With no access token the cursor has no rows, so the picker shows no root for this app.
        if (new ApplicationPreferences(getContext()).getAccessToken() == null) {
            return result;
        }
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ProviderUtil.ROOT);
        // Advertising create and search lets the picker call createDocument and
        // querySearchDocuments on this root.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_SEARCH);
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
        // The root's document id is the same as its root id, ProviderUtil.ROOT, which
        // queryChildDocuments checks for to recognise the top level.
        row.add(Root.COLUMN_DOCUMENT_ID, ProviderUtil.ROOT);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        final SAFCursor result = new SAFCursor(resolveDocumentProjection(projection));
        // ProviderUtil adds the row for documentId; if it adds none, the cursor is returned empty.
        ProviderUtil.getInstance(getContext()).includeFile(result, documentId);
        return result;
    }

    /**
     * The root's children are asked for with the empty parent id, as ProviderUtil uses for the top
     * level.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        final SAFCursor result = new SAFCursor(resolveDocumentProjection(projection));
        // For example, a parent id equal to ProviderUtil.ROOT becomes "", while a folder's own id
        // is passed on as it is.
        final String parentId = ProviderUtil.ROOT.equals(parentDocumentId) ? "" : parentDocumentId;
        ProviderUtil.getInstance(getContext()).buildLorladorDirectory(result, parentId);
        return result;
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection)
            throws FileNotFoundException {
        final SAFCursor result = new SAFCursor(resolveDocumentProjection(projection));
        // The root id and query text are passed on unchanged.
        ProviderUtil.getInstance(getContext()).searchDocuments(result, rootId, query);
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        // The mode string from the picker is passed on as it is, and the cancellation signal is
        // not forwarded.
        return ProviderUtil.getInstance(getContext()).openLorladorDocument(documentId, mode);
    }

    /**
     * Thumbnails are kept in the app files directory, which ProviderUtil.clearFiles empties on
     * logout.
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
            CancellationSignal signal) throws FileNotFoundException {
        final File thumbnail = ProviderUtil.getInstance(getContext())
                .getDocumentThumbNail(documentId, getContext().getFilesDir());
        if (thumbnail == null) {
            // A null file becomes FileNotFoundException rather than an empty descriptor.
            throw new FileNotFoundException("No thumbnail for document " + documentId);
        }
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(thumbnail,
                ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 with UNKNOWN_LENGTH hands over the whole file; the size hint plays no part in
        // choosing the file.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // Returns the id of the new document as ProviderUtil reports it.
        return ProviderUtil.getInstance(getContext())
                .createDocumentToLorlador(parentDocumentId, mimeType, displayName);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        ProviderUtil.getInstance(getContext()).deleteDocumentFromLorlador(documentId);
    }

    private static String[] resolveRootProjection(String[] projection) {
        // A null projection means all default columns; a caller's projection is used as it is.
        return (projection != null) ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return (projection != null) ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }
}
