/*
 * Callback that passes a single int position through onRemove.
 */
package com.lorlador.android.views;

public interface RemoveListener {
    void onRemove(int position);
}
