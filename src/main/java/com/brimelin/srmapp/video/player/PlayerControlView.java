package com.brimelin.srmapp.video.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import java.util.Locale;

/**
 * The video screen's own player controls, built in code: a play/pause button, the position, a
 * seek bar and the duration. They start shown; show and hide toggle them and tell the
 * VisibilityListener. In audio-only mode there is no video to uncover, so they stay shown.
 */
public class PlayerControlView extends LinearLayout implements Player.EventListener {

    /** Told when the controls are shown (View.VISIBLE) or hidden (View.GONE). */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    private static final long PROGRESS_UPDATE_INTERVAL_MS = 200;

    private final ImageButton mButtonPlay;
    private final TextView mViewPosition;
    private final SeekBar mSeekBar;
    private final TextView mViewDuration;
    private final Runnable mUpdateProgress = this::updateProgress;

    private Player mPlayer;
    private VisibilityListener mVisibilityListener;
    private boolean mAudioOnlyMode;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mButtonPlay = new ImageButton(context);
        mButtonPlay.setBackgroundColor(Color.TRANSPARENT);
        mButtonPlay.setOnClickListener(v -> togglePlayPause());
        addView(mButtonPlay);

        mViewPosition = createTimeView(context);
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) mPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        addView(mSeekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mViewDuration = createTimeView(context);
        updateAll();
    }

    private TextView createTimeView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        addView(view);
        return view;
    }

    /** Attaches the player whose state the controls show and change; null detaches it. */
    public void setPlayer(Player player) {
        if (mPlayer != null) mPlayer.removeListener(this);
        mPlayer = player;
        if (mPlayer != null) mPlayer.addListener(this);
        updateAll();
    }

    public void setVisibilityListener(VisibilityListener listener) {
        mVisibilityListener = listener;
    }

    public void show() {
        setControlsVisibility(VISIBLE);
        updateAll();
    }

    public void hide() {
        if (!mAudioOnlyMode) setControlsVisibility(GONE);
    }

    private void setControlsVisibility(int visibility) {
        if (getVisibility() == visibility) return;
        setVisibility(visibility);
        if (mVisibilityListener != null) mVisibilityListener.onVisibilityChange(visibility);
    }

    /** Hides the play button, for a recording that cannot be played; the seek bar stays. */
    public void showPlayButton(boolean show) {
        mButtonPlay.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /** In audio-only mode the controls are shown and hide does nothing. */
    public void useAudioOnlyMode(boolean audioOnlyMode) {
        mAudioOnlyMode = audioOnlyMode;
        if (audioOnlyMode) show();
    }

    /** Keeps the controls the given number of pixels above the bottom of their parent. */
    public void setBottomMargin(float bottomMargin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).bottomMargin = (int) bottomMargin;
            setLayoutParams(params);
        }
    }

    /** Plays or pauses; playing from the end starts again at 0. */
    private void togglePlayPause() {
        if (mPlayer == null) return;
        boolean play = !isPlaying();
        if (play && mPlayer.getPlaybackState() == Player.STATE_ENDED) mPlayer.seekTo(0);
        mPlayer.setPlayWhenReady(play);
    }

    private boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    private void updateAll() {
        mButtonPlay.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        updateProgress();
    }

    /** Shows the position and duration; while playing and shown, again every 200 ms. */
    private void updateProgress() {
        removeCallbacks(mUpdateProgress);
        long duration = mPlayer != null ? mPlayer.getDuration() : C.TIME_UNSET;
        long position = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        if (duration == C.TIME_UNSET) duration = 0;
        mSeekBar.setMax((int) duration);
        mSeekBar.setProgress((int) position);
        mViewPosition.setText(formatTime(position));
        mViewDuration.setText(formatTime(duration));
        if (isPlaying() && getVisibility() == VISIBLE) {
            postDelayed(mUpdateProgress, PROGRESS_UPDATE_INTERVAL_MS);
        }
    }

    /** Formats as minutes and seconds, e.g. 83,000 ms as "1:23". */
    private static String formatTime(long timeMs) {
        long seconds = timeMs / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updateAll();
    }

    @Override
    public void onPositionDiscontinuity() {
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mUpdateProgress);
    }
}
