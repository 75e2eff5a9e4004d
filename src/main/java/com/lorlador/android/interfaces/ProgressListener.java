/*
 * Callback for reporting how far a transfer has got, as a percentage.
 */
package com.lorlador.android.interfaces;

public interface ProgressListener {
    public void transferred(int percentage);
}
