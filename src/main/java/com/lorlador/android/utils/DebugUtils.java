/*
 * Only fetches the LorladorDatabase instance for the context; no tables are written.
 */
package com.lorlador.android.utils;

import android.content.Context;

import com.lorlador.android.data.LorladorDatabase;

public class DebugUtils {


    public static void writeTablesToFile(Context context) {
        LorladorDatabase.getInstance(context);
    }

}
