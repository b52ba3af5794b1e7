/*
 * A composite view that shows one audio download step as a circular progress bar with a title, a
 * percentage, a remaining-time message and an error line. Callers set the external status icon and
 * drive the view through setDownloadState and setProgress. While the download runs, a background
 * Timer estimates the remaining time from DownloadAudioManager every 500 ms and posts the result
 * to the main thread. Reaching full progress stops that timer. Some end states also ask the
 * manager to reconnect to the last network.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.synchronize.DownloadState;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadAudioView extends RelativeLayout {

	public static final String TAG = DownloadAudioView.class.getSimpleName();
	/**
	 * Views must be updated on the main thread, and the Timer thread posts its results through
	 * this main-looper handler.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	protected ImageView mViewStepStatus;

	private Resources mRes;
	/**
	 * Stored so that setProgress can put the in-progress title back when progress reaches 1.
	 */
	private int mCircleTitleInProgressRes;

	private LinearLayout mLayoutProgress;
	private ProgressBar mProgressDownload;
	private TextView mViewCircleTitle;
	private TextView mViewPercentage;
	private TextView mViewProgressMsg;
	private TextView mViewError;
	private Drawable mDrawableProgress;
	private Drawable mDrawableProgressError;

	private DownloadState mDownloadState;

	private Timer mDownloadTimeTimer;
	private DownloadAudioManager mDlManager;

	public DownloadAudioView(Context context) {
		super(context);
		init();
	}

	public DownloadAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DownloadAudioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DownloadAudioView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.layout_download_audio, this);
		mRes = getResources();

		mDlManager = DownloadAudioManager.getInstance(getContext());
		mLayoutProgress = findViewById(R.id.layout_circular_progress);
		mProgressDownload = findViewById(R.id.progress_circular);
		mViewCircleTitle = findViewById(R.id.text_circular_progress_title);
		mViewPercentage = findViewById(R.id.text_circular_percentage);
		mViewProgressMsg = findViewById(R.id.text_circular_progress_msg);
		mViewError = findViewById(R.id.text_circular_progress_error);

		mDrawableProgress = mRes.getDrawable(R.drawable.shape_circular_progress_with_bg);
		mDrawableProgressError = mRes.getDrawable(R.drawable.shape_circular_progress_error);

		// A maximum of 1000 lets the 0..1 progress fraction keep three decimal places on the bar.
		// For example, 0.4567 becomes 456.
		mProgressDownload.setMax(1000);
		mProgressDownload.setProgressDrawable(mDrawableProgress);
	}

	public void setViewStepStatus(ImageView viewStepStatus) {
		mViewStepStatus = viewStepStatus;
	}

	public void setCircleTitleInProgress(@StringRes int resId) {
		mCircleTitleInProgressRes = resId;
		if (mViewCircleTitle != null)
			mViewCircleTitle.setText(resId);
	}

	public void setCircleTitle(@StringRes int resId) {
		mViewCircleTitle.setText(resId);
	}

	public void setProgress(float progress) {
		mProgressDownload.setProgress((int) (progress * 1000f));
		// The percentage text is truncated, not rounded, so 0.999 shows "99%".
		String percentage = String.valueOf((int) (progress * 100f)) + "%";
		mViewPercentage.setText(percentage);

		// The error states call this with 1f, so they also stop the timer and set this title and
		// message.
		if (progress >= 1) {
			stopDownloadTimeTimer();
			mViewCircleTitle.setText(mCircleTitleInProgressRes);
			mViewProgressMsg.setText(R.string.complete);
		}
	}

	public void setRemainingTime(int numTotalSeconds, double downloadSpeedInBytes) {
		// The timer can still fire after the view has left the window, so those late updates are
		// dropped here.
		if (mViewProgressMsg == null || !mViewProgressMsg.isAttachedToWindow())
			return;

		// A negative total keeps the -1 values, which match neither branch below, so the "--"
		// placeholder stays.
		int numMinutes = -1, numSeconds = -1;
		if (numTotalSeconds >= 0) {
			numMinutes = numTotalSeconds / 60;
			numSeconds = numTotalSeconds % 60;
		}

		String text = mRes.getString(R.string.download_progress_minutes_remaining, "--");

		if (numMinutes == 0) {
			text = mRes.getString(R.string.download_progress_less_than_a_minute_remaining);
		} else if (numMinutes > 0) {
			// One minute is added, so the estimate rounds up. For example, 125 s gives 2 whole
			// minutes and the text shows 3; 59 s gives 0 and shows the less-than-a-minute text.
			text = mRes.getString(R.string.download_progress_minutes_remaining, String.valueOf(numMinutes + 1));
		}
		mViewProgressMsg.setText(text);
	}

	public void startDownloadTimeTimer() {
		// Only one timer runs at a time, and repeated calls do nothing while one is active. The
		// first run comes after 500 ms, then it repeats every 500 ms on the Timer's own thread.
		if (mDownloadTimeTimer == null) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {

					int numSecondsForDecoding = getNumSecondsForDecoding();
					double bytesPerSecond = mDlManager.getDownloadedBytesPerSec(500);
					int numSecondsForDownload = getNumSecondsForDownloading();

					// Without a measured download speed, fall back to the worst-case download estimate
					int remainingSeconds = numSecondsForDecoding;
					if (bytesPerSecond > 0) {
						long remainingNumBytes = mDlManager.getRemainingBytesToDownload();
						// For example, 6,000,000 bytes left at 500,000 bytes/s adds 12 s to the
						// decoding estimate.
						remainingSeconds += (int) (remainingNumBytes / bytesPerSecond);
					}
					else {
						remainingSeconds += numSecondsForDownload;
					}
					final int numSeconds = remainingSeconds;
					// The result is posted instead of applied directly because this code runs on
					// the Timer thread, not the UI thread.
					HANDLER.post(new Runnable() {
						@Override
						public void run() {
							setRemainingTime(numSeconds, bytesPerSecond);
						}
					});
				}
			}, 500, 500);

			mDownloadTimeTimer = timer;
		}
	}

	public void stopDownloadTimeTimer() {
		if (mDownloadTimeTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared so that
			// startDownloadTimeTimer makes a new one.
			mDownloadTimeTimer.cancel();
			mDownloadTimeTimer = null;
		}
	}

	// Estimated decoding throughput of 1.2 MB/s.
	private int getNumSecondsForDecoding() {
		// This uses the total size, not the remaining bytes, so the estimate stays the same during
		// the download. For example, 12,000,000 bytes gives 10 s after truncation.
		int remainingSeconds = 0;
		long totalNumBytes = mDlManager.getTotalBytesToDownload();
		if (totalNumBytes > 0) {
			remainingSeconds = (int) (totalNumBytes / 1200000f);
		}
		return remainingSeconds;
	}

	// As a worst case scenario, taking 8Mbit/sec.
	private int getNumSecondsForDownloading() {
		int remainingSeconds = 0;
		long totalNumBytes = mDlManager.getTotalBytesToDownload();
		if (totalNumBytes > 0) {
			// 1048576 bytes/s is 8 Mibit/s. For example, 10,485,760 bytes gives 10 s, and anything
			// under 1 MiB gives 0.
			remainingSeconds = (int) (totalNumBytes / 1048576f);
		}
		return remainingSeconds;
	}

	public DownloadState getDownloadState() {
		return mDownloadState;
	}

	/**
	 * Precondition: setViewStepStatus must have been called first, because the status icon is used
	 * unconditionally. Each call first hides the error text, the icon and the progress layout, so
	 * a state shows only what its own case turns back on.
	 */
	public void setDownloadState(DownloadState state) {
		mDownloadState = state;
		mViewError.setVisibility(View.GONE);
		mViewStepStatus.setVisibility(View.INVISIBLE);
		mLayoutProgress.setVisibility(View.GONE);
		switch (state) {
			// Three failure states share one branch: red progress, the unable-to-download text and
			// a red cross.
			case DOWNLOAD_FAILED_NO_DATA:
			case DOWNLOAD_FAILED_IO_ERROR:
			case DOWNLOAD_FAILED_NO_BLE:
				mViewError.setVisibility(View.VISIBLE);
				mViewError.setText(R.string.unable_to_download);
				mProgressDownload.setProgressDrawable(mDrawableProgressError);
				setProgress(1f);
				mViewStepStatus.setImageResource(R.drawable.ic_cross);
				mViewStepStatus.setImageTintMode(PorterDuff.Mode.ADD);
				mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_red));
				mViewStepStatus.setVisibility(View.VISIBLE);
				break;

			case DOWNLOADING:
				mLayoutProgress.setVisibility(View.VISIBLE);
				mProgressDownload.setProgressDrawable(mDrawableProgress);
				break;

			case COMPLETED:
				mLayoutProgress.setVisibility(View.VISIBLE);
				mProgressDownload.setProgressDrawable(mDrawableProgress);
				mViewStepStatus.setImageResource(R.drawable.ic_selected);
				mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_blue));
				mViewStepStatus.setVisibility(View.VISIBLE);

				// Only COMPLETED, NO_SESSION_AVAILABLE and MISSING_DATA call this. The other
				// failure states do not.
				mDlManager.connectToLastNetwork();
				break;

			case OPUS_TO_WAV_FAILED:
				mViewError.setVisibility(View.VISIBLE);
				mViewError.setText(R.string.unable_to_decode);
				mProgressDownload.setProgressDrawable(mDrawableProgressError);
				setProgress(1f);
				mViewStepStatus.setImageResource(R.drawable.ic_cross);
				mViewStepStatus.setImageTintMode(PorterDuff.Mode.ADD);
				mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_red));
				mViewStepStatus.setVisibility(View.VISIBLE);
				break;

			case NO_SESSION_AVAILABLE:
				mViewError.setVisibility(View.VISIBLE);
				mViewError.setText(R.string.error_session_unknown);
				mProgressDownload.setProgressDrawable(mDrawableProgressError);
				setProgress(1f);
				mViewStepStatus.setImageResource(R.drawable.ic_cross);
				mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_red));
				mViewStepStatus.setVisibility(View.VISIBLE);

				mDlManager.connectToLastNetwork();
				break;

			case MISSING_DATA:
				mViewError.setVisibility(View.VISIBLE);
				mViewError.setText(R.string.error_audio_files_missing);
				mProgressDownload.setProgressDrawable(mDrawableProgressError);
				setProgress(1f);
				mViewStepStatus.setImageResource(R.drawable.ic_exclamation_point);
				mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_red));
				mViewStepStatus.setVisibility(View.VISIBLE);

				mDlManager.connectToLastNetwork();
				break;

			case POOR_AUDIO_QUALITY:
				mViewError.setVisibility(View.VISIBLE);
				mViewError.setText(R.string.calibration_failed);
				mProgressDownload.setProgressDrawable(mDrawableProgressError);
				setProgress(1f);
				mViewStepStatus.setImageResource(R.drawable.ic_cross);
				mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_red));
				mViewStepStatus.setVisibility(View.VISIBLE);
				break;
		}
	}
}
