package com.lorlador.android.media;

import android.database.Cursor;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Manages the list of the tracks within a folder on top of a cursor, adding shuffle support.
 *
 */
public class PlayList {

    /**
     * Rows are always read from this cursor's current position; shuffle only decides which row to
     * move to. finish() closes it.
     */
    private Cursor mCursor;
    private boolean mShuffle;

    private int mShuffleListIndex = 0;
    /**
     * A shuffled permutation of cursor row indices 0..count-1, used only while mShuffle is true;
     * mShuffleListIndex points into it.
     */
    private ArrayList<Integer> mTrackListForShuffle;

    public PlayList(Cursor cursor) {
        super();
        this.mCursor = cursor;
    }

    /**
     * Returns the position of the current track in the cursor.
     * @return an <code>int</code> with the current cursor position.
     */
    public int getPositionInPlaylist() {
        return mCursor.getPosition();
    }

    /**
     * Returns the current track.
     * @return a <code>{@link NewInfraFileMetaData}</code> that is the metadata of the current file.
     */
    public NewInfraFileMetaData getCurrentTrack() {
        return NewInfraFileMetaData.getMetaFromCursor(mCursor);
    }

    /**
     * Method to move one track next. If we are on the last track, so we move to the first track.
     * @return a <code>{@link NewInfraFileMetaData}</code> that is the metadata of the next file.
     */
    public NewInfraFileMetaData getNext() {
        if (mShuffle) {
            // Past the last slot the index wraps to 0, so the same shuffled order replays rather
            // than being reshuffled.
            mShuffleListIndex++;
            if (mShuffleListIndex >= mTrackListForShuffle.size()) {
                mShuffleListIndex = 0;
            }
            mCursor.moveToPosition(getShuffledTrackIndex());
        } else {
            if (!mCursor.isLast()) {
                mCursor.moveToNext();
            } else {
                mCursor.moveToFirst(); // repeat list
            }
        }
        return getCurrentTrack();
    }

    /**
     * Returs whether the player has a next track or not.
     * @return <code>true</code> if the player has a next track, otherwise <code>false</code>
     */
    public boolean hasNext() {
        if (mShuffle) {
            // Reports whether another slot exists without wrapping, even though getNext() wraps.
            return mShuffleListIndex < mTrackListForShuffle.size()-1;
        } else {
            return !mCursor.isLast();
        }
    }

    /**
     * Method to move one track previous. If we are on the first track, so move to the last one.
     * @return a <code>{@link NewInfraFileMetaData}</code> that is the metadata of the previous file.
     */
    public NewInfraFileMetaData getPrevious() {
        if (mShuffle) {
            mShuffleListIndex--;
            if (mShuffleListIndex < 0) {
                mShuffleListIndex = mTrackListForShuffle.size()-1;
            }

            mCursor.moveToPosition(getShuffledTrackIndex());
        } else {
            if (!mCursor.isFirst()) {
                mCursor.moveToPrevious();
            } else {
                mCursor.moveToLast(); // repeat list
            }
        }
        return getCurrentTrack();
    }

    /**
     * Return whether the player has a previous track or not.
     * @return <code>true</code> if the player has a previous track, otherwise <code>false</code>
     */
    public boolean hasPrevious() {
        if (mShuffle) {
            return mShuffleListIndex > 0;
        } else {
            return !mCursor.isFirst();
        }
    }

    /**
     * Returns the metadata of a track at a specific position.
     * @param position the position to get the track.
     * @return <code>{@link NewInfraFileMetaData}</code> that is the metadata of an file at a specific position.
     */
    public NewInfraFileMetaData getTrackAt(int position) {
        // moveToPosition() returns false for a position outside 0..count-1, so null comes back. On
        // success the cursor stays at that row, and in shuffle mode mShuffleListIndex is left
        // unchanged.
        if (mCursor.moveToPosition(position)) {
            return getCurrentTrack();
        }
        return null;
    }

    /**
     * Closes the cursor. A method has to be called everytime that the class don't need more.
     */
    public void finish() {
        mCursor.close();
    }

    /**
     * Returns the number of the track.
     * @return an <code>int</code> with the number of the tracks.
     */
    public int getNumberOfTracks() {
        return mCursor.getCount();
    }

    /**
     * Return the index of the shuffled track.
     * @return an <code>int</code> with the index of the shuffled track.
     */
    public int getShuffledTrackIndex() {
        // With shuffle off this returns 0, not the cursor position.
        int index = 0;
        if (mShuffle) {
            index = mTrackListForShuffle.get(mShuffleListIndex);
        }
        return index;
    }

    /**
     * Sets the shuffle flag.
     * @param shuffleEnabled <code>true</code> if the list will be shuflled, otherwise <code>false</code>.
     */
    public void setShuffle(boolean shuffleEnabled) {
        long now = System.currentTimeMillis();
        if (shuffleEnabled) {
            // Built from the cursor's count at this moment; with 4 rows it could be [2, 0, 3, 1].
            // mShuffleListIndex is not reset here, and the cursor is not moved, so the current
            // track plays on until the next getNext() or getPrevious().
            int count = mCursor.getCount();
            mTrackListForShuffle = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                mTrackListForShuffle.add(i);
            }
            Collections.shuffle(mTrackListForShuffle);
            // The flag is set only after the list is filled, so getShuffledTrackIndex() never sees
            // shuffle on with a null list.
            mShuffle = shuffleEnabled;
        } else {
            // Turning shuffle off drops the permutation and resets the index. The cursor stays on
            // its current row, and plain next/previous continue from there.
            mShuffle = shuffleEnabled;
            if (mTrackListForShuffle != null) {
                mTrackListForShuffle.clear();
            }
            mTrackListForShuffle = null;
            mShuffleListIndex = 0;
        }
    }
}
