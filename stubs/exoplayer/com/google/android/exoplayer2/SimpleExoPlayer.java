// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays prepared media on the main thread. It keeps the playback state, and the position advances
 * with the clock while playing, until the end of the media. It neither decodes nor renders.
 */
public class SimpleExoPlayer implements Player {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
    private final Renderer[] mRenderers;
    private final MappingTrackSelector mTrackSelector;
    private final Runnable mEndOfMedia = () -> setState(STATE_ENDED);
    private TrackGroupArray mTrackGroups = new TrackGroupArray();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = C.TIME_UNSET;
    /** The position at the clock time mPositionClockMs. */
    private long mPositionMs;
    private long mPositionClockMs;

    SimpleExoPlayer(DefaultRenderersFactory renderersFactory, MappingTrackSelector trackSelector) {
        mRenderers = renderersFactory.createRenderers(mHandler);
        mTrackSelector = trackSelector;
        trackSelector.init(this::selectTracks);
    }

    /** Reads the media's tracks and duration, selects the tracks, and becomes ready at 0. */
    public void prepare(MediaSource mediaSource) {
        try {
            mediaSource.prepare();
        } catch (IOException e) {
            for (EventListener listener : mListeners) listener.onPlayerError(new ExoPlaybackException(e));
            return;
        }
        mTrackGroups = mediaSource.getTrackGroups();
        mDurationMs = mediaSource.getDurationMs();
        for (EventListener listener : mListeners) listener.onTimelineChanged(new Timeline(mDurationMs), null);
        selectTracks();
        mPositionMs = 0;
        setState(STATE_READY);
    }

    private void selectTracks() {
        TrackSelectionArray selections = mTrackSelector.selectTracks(mRenderers, mTrackGroups);
        try {
            for (int i = 0; i < mRenderers.length; i++) {
                mRenderers[i].disable();
                TrackSelection selection = selections.get(i);
                if (selection != null) mRenderers[i].enable(selection.getSelectedFormat());
            }
        } catch (ExoPlaybackException e) {
            for (EventListener listener : mListeners) listener.onPlayerError(e);
        }
        for (EventListener listener : mListeners) listener.onTracksChanged(mTrackGroups, selections);
    }

    public int getRendererType(int index) {
        return mRenderers[index].getTrackType();
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == mPlayWhenReady) return;
        holdPosition();
        mPlayWhenReady = playWhenReady;
        scheduleEnd();
        for (EventListener listener : mListeners) listener.onPlayerStateChanged(mPlayWhenReady, mState);
    }

    @Override
    public void seekTo(long positionMs) {
        if (mState == STATE_IDLE) return;
        long position = Math.max(0, positionMs);
        mPositionMs = mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
        mPositionClockMs = SystemClock.elapsedRealtime();
        for (EventListener listener : mListeners) listener.onPositionDiscontinuity();
        // A seek back from the end makes the media ready again; a seek to the end ends it.
        setState(mPositionMs == mDurationMs ? STATE_ENDED : STATE_READY);
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return mPositionMs;
        long position = mPositionMs + SystemClock.elapsedRealtime() - mPositionClockMs;
        return mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    /** Stops playback and frees the renderers; the player is not used afterwards. */
    public void release() {
        mHandler.removeCallbacks(mEndOfMedia);
        for (Renderer renderer : mRenderers) renderer.disable();
        mListeners.clear();
        mState = STATE_IDLE;
    }

    private boolean isPlaying() {
        return mPlayWhenReady && mState == STATE_READY;
    }

    /** Fixes the current position, before a change that may start or stop its advance. */
    private void holdPosition() {
        mPositionMs = getCurrentPosition();
        mPositionClockMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        holdPosition();
        boolean changed = state != mState;
        mState = state;
        scheduleEnd();
        if (changed) {
            for (EventListener listener : mListeners) listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndOfMedia);
        if (isPlaying() && mDurationMs != C.TIME_UNSET) {
            mHandler.postDelayed(mEndOfMedia, mDurationMs - mPositionMs);
        }
    }
}
