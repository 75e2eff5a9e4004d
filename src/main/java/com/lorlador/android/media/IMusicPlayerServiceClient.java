package com.lorlador.android.media;

import android.media.MediaPlayer;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

/**
 * Callbacks from the music player service to its client. The activity registers itself on connect
 * and clears itself in onPause, so there may be no client between those points.
 */
public interface IMusicPlayerServiceClient {
    /**
     * Called when the playlist starts loading
     */
    public void onLoadingPlayList();

    /**
     * Called when initializing the player starts
     *
     * @param message
     */
    public void onInitializePlayerStart(String message);

    /**
     * Called once the player has successfully initialized
     */
    public void onInitializePlayerSuccess();

    /**
     * Callback when the client should display a error
     *
     * @param message
     */
    public void onErrorMessage(String message);

    /**
     * Callback when a new track is starting
     *
     * @param track
     * @param position
     */
    public void onTrackChanged(NewInfraFileMetaData track, int position);

    /**
     * Callback for progress changes
     *
     * @param progress
     * @param max
     */
    public void onProgressChanged(int progress, int max);

    /**
     * Callback when an error occurred in the MediaPlayer
     *
     * @param what
     *            one of MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_SERVER_DIED
     * @param extra
     *            an extra code, specific to the error. Typically
     *            implementation dependant.
     */
    public void onError(int what, int extra);

    /**
     * Callback for MediaPlayer Buffering Updates
     *
     * @param aPlayer
     * @param aPercent
     */
    public void onBufferingUpdate(MediaPlayer aPlayer, int aPercent);

    /**
     * Called when the client should update the ui
     */
    public void onUiUpdate();

    /**
     * Called when the music player has completed all the tracks that the client
     * has set
     */
    public void onComplete();
}
