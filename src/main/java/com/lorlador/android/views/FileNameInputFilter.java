/*
 * Rejects typed or pasted text that would make an invalid name, and shows a centered toast
 * explaining why. Returning null keeps the inserted text as it is. Returning an empty string drops
 * the whole inserted range, not only the bad character.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;

public class FileNameInputFilter implements InputFilter {
    private static final String TAG = FileNameInputFilter.class.getSimpleName();

    private static final char[] BLACK_LIST = {
        '<', '>', '/', '|', ':', '?', '*', '"', '\\'
    };

    private Context mContext;
    private String errorMessage = null;

    private FileNameInputFilter() {
    }

    public FileNameInputFilter(Context context) {
        mContext = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = null;
        LogUtil.d(TAG, "Source: " + source + "(" + start + "," + end + "), Dest: "+ dest + "(" + dstart + "," + dend + ")");

        errorMessage = null;

        // The name must not start with '.'
        if(dest.length() == 0 && source.length() > 0 && source.charAt(0) == '.'){
            result = "";
            errorMessage = mContext.getString(R.string.folder_name_start_error);
        }

        // Scans just the inserted range start..end. The first blacklisted character stops the scan
        // and is named in the message, e.g. pasting "a:b" reports ':'.
        for(int i = start; i < end; i++){
            String src = String.valueOf(source.charAt(i));
            if(new String(BLACK_LIST).contains(src)){
                result = "";
                errorMessage = mContext.getString(R.string.folder_name_invalid_character_error, src);
                break;
            }
        }


        if(errorMessage != null){
            Toast error = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
            error.setGravity(Gravity.CENTER, 0, 0);
            error.show();
        }

        return result;
    }

}
