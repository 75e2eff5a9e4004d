/*
 * Extends MediaPlayer so that its lifecycle is mirrored in an MPStates field. Each overridden
 * transition calls the platform method first and records the new state only if that call returns
 * without throwing. The is… queries read that field. The class also holds the shuffle and repeat
 * modes and an optional PlayList, and passes shuffle changes into the playlist when one is set.
 */
package com.lorlador.android.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * This keeps track of the MediaPlayer state and the associated enums,
 */
public class LorladorMusicPlayer extends MediaPlayer {
    private static final String TAG = LorladorMusicPlayer.class.getSimpleName();

    public enum ShuffleStates {
        SHUFFLE_NONE, SHUFFLE_ALL
    }

    public enum RepeatStates {
        FINISH_STOP(0),
        FINISH_REPEAT_CURRENT(1),
        FINISH_REPEAT_ALL(2);

        private int value;

        /**
         * Each constant carries a fixed int code so that the mode can be converted to a number and
         * mapped back with fromValue.
         */
        RepeatStates(int value) {
            this.value = value;
        }

        int value() {
            return value;
        }

        /**
         * Linear search over the constants. Any code other than 0, 1 or 2 yields null, so
         * fromValue(3) returns null and callers must handle the missing match.
         */
        public static RepeatStates fromValue(int value) {
            for (RepeatStates st : RepeatStates.values()) {
                if (st.value == value) {
                    return st;
                }
            }
            return null;
        }
    }

    /**
     * Map of all the states in the MediaPlayer
     */
    public enum MPStates {
        EMPTY, CREATED, PREPARED, STARTED, PAUSED, STOPPED, ERROR
    }

    /**
     * Variable that keeps track of current MediaPlayer state
     */
    private MPStates mState;

    /**
     * Defaults are no shuffle and stopping when playback finishes.
     */
    private ShuffleStates mShuffleState = ShuffleStates.SHUFFLE_NONE;
    private RepeatStates mRepeatState = RepeatStates.FINISH_STOP;

    private PlayList mPlayList;

    /**
     * A new player is recorded as CREATED. Only reset and release move it to EMPTY.
     */
    public LorladorMusicPlayer() {
        super();
        setState(MPStates.CREATED);
    }

    @Override
    public void reset() {
        super.reset();
        // Assigns the field directly, which has the same effect as setState(MPStates.EMPTY).
        mState = MPStates.EMPTY;
    }

    @Override
    public void start() {
        // If super.start throws, the state assignment is skipped and the previous state stays
        // recorded.
        super.start();
        setState(MPStates.STARTED);
    }

    @Override
    public void pause() {
        super.pause();
        setState(MPStates.PAUSED);
    }

    @Override
    public void stop() {
        super.stop();
        setState(MPStates.STOPPED);
    }

    @Override
    public void release() {
        super.release();
        setState(MPStates.EMPTY);
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        setState(MPStates.PREPARED);
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        // The state becomes PREPARED as soon as the asynchronous request is issued, not when
        // preparation finishes.
        setState(MPStates.PREPARED);
    }

    public MPStates getState() {
        return mState;
    }

    public void setState(MPStates aState) {
        this.mState = aState;
    }

    public boolean isCreated() {
        return mState == MPStates.CREATED;
    }

    public boolean isEmpty() {
        return mState == MPStates.EMPTY;
    }

    public boolean isStopped() {
        return mState == MPStates.STOPPED;
    }

    public boolean isStarted() {
        // Also true whenever the underlying player reports that it is playing, even if the
        // recorded state is different.
        return mState == MPStates.STARTED || this.isPlaying();
    }

    public boolean isPaused() {
        return mState == MPStates.PAUSED;
    }

    public boolean isPrepared() {
        return mState == MPStates.PREPARED;
    }

    public void setPlaylist(PlayList aList) {
        // Only stores the list. The current shuffle mode reaches it the next time setShuffleMode
        // is called.
        mPlayList = aList;
    }

    public void setShuffleMode(ShuffleStates state) {
        // The shuffle mode is remembered here and applied to the playlist, if any
        mShuffleState = state;
        if (mPlayList != null) {
            mPlayList.setShuffle(state == ShuffleStates.SHUFFLE_ALL);
        }
    }

    public void setRepeatMode(RepeatStates state) {
        mRepeatState = state;
    }

    public ShuffleStates getShuffleState() {
        return mShuffleState;
    }

    public RepeatStates getRepeatState() {
        return mRepeatState;
    }
}
