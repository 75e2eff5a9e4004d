package com.lorlador.android.adapters;

import android.view.ActionMode;
import android.widget.BaseAdapter;

/**
 * This is the Abstract class which is used as the base adapter implementations.
 * It abstracts the commonality between all the adapters used making this the
 * base class which could be used for passing around to common classes.
 */
public abstract class LorladorBaseAdapter extends BaseAdapter {
    /**
     * Set and read only through the accessors; this class never starts or finishes an action mode.
     */
    protected ActionMode mActionMode;

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public void setActionMode(ActionMode action) {
        this.mActionMode = action;
    }
}
