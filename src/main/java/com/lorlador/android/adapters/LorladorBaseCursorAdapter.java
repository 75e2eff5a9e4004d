package com.lorlador.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.lorlador.android.utils.LogUtil;

/**
 * This is the Abstract class which is used as the base cursor adapter implementations.
 * It abstracts the commonality between all the adapters used making this the
 * base class which could be used for passing around to common classes.
 */
public abstract class LorladorBaseCursorAdapter extends CursorAdapter {

    protected ActionMode mActionMode;
    protected AbsListView mParent;
    private static final String TAG = LorladorBaseCursorAdapter.class.getSimpleName();

    public LorladorBaseCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public LorladorBaseCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }
    
    public void setActionMode(ActionMode action) {
        mActionMode = action;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Returns null rather than reaching CursorAdapter.getView, which requires an open, valid
        // cursor.
        if(getCursor() == null || getCursor().isClosed()) {
            LogUtil.e(TAG,"invalid cursor, it may be closed!");
            return null;
        }
        // Cached for isItemChecked, which therefore works only after getView has run at least
        // once.
        mParent = (AbsListView) parent;
        return super.getView(position, convertView, parent);
    }
    
    @SuppressLint("NewApi")
    protected void isItemChecked(View view, Cursor cursor) {
        // Marks the view selected when the cursor's current row is checked; with no checked
        // positions the view's state is left as is.
        int currentPosition = cursor.getPosition();
        SparseBooleanArray sba = mParent.getCheckedItemPositions();
        if (sba != null) {
            boolean checked = sba.get(currentPosition);
            view.setSelected(checked);
        }
    }

}
