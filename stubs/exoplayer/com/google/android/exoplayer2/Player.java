// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/** A media player: play/pause, position and seek, and its listeners. Times are in ms. */
public interface Player {
    /** No media is prepared. */
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    /** The position has reached the end of the media. */
    int STATE_ENDED = 4;

    /** Receives the player's changes on the main thread. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest) {}

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        default void onLoadingChanged(boolean isLoading) {}

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onRepeatModeChanged(int repeatMode) {}

        default void onPlayerError(ExoPlaybackException error) {}

        /** The position jumped, for example by a seek. */
        default void onPositionDiscontinuity() {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    /** The duration, or C.TIME_UNSET when it is not known. */
    long getDuration();
}
