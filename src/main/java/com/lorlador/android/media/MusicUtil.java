package com.lorlador.android.media;

import android.database.Cursor;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

public class MusicUtil {
    public static String getTimeString(int milliSeconds) {

        StringBuffer durationTimeSB = new StringBuffer();

        // Hours are dropped and only minutes within the hour are kept. Example: 3,725,000 ms (1 h
        // 2 min 5 s) gives "02:05".
        int min = (milliSeconds % (60 * 60 * 1000) / (60 * 1000));

        int sec = ((milliSeconds % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

        return durationTimeSB.append(String.format("%02d", min)).append(":")
                .append(String.format("%02d", sec)).toString();
    }

    /**
     * Returns the cursor index for the file item.
     * This is so that the music player can be given a list of files to play once.
     *
     * @param cursor
     * @param file
     * @return the position of the file in the cursor, or 0 if not found
     */
    public static int getFileIndexInCursor(Cursor cursor, NewInfraFileMetaData file) {
        // The value stays 0 when the file is not found, which is the same as a match in the first
        // row.
        int currentTrackIndex = 0;

        // Loop over the cursor and find the file by ID
        int pathColumn = cursor.getColumnIndex("id");

        // The scan starts from the cursor's current position, so rows before it are never checked.
        while (cursor.moveToNext()) {
            String currentId = cursor.getString(pathColumn);

            if ((currentId != null) && (currentId.equals(file.mId))) {
                currentTrackIndex = cursor.getPosition();
                break;
            }
        }
        // The cursor is left before the first row for the next reader.
        cursor.moveToPosition(-1);
        return currentTrackIndex;
    }
}
