/*
 * Receives DownloadAudioHelper's progress fraction, state, title resource, remaining seconds and
 * download-timer start and stop.
 */
package com.brimelin.srmapp.synchronize;

public interface DownloadAudioHelperListener {
	void setProgress(float progress);

	void setDownloadState(DownloadState state);

	void setTitle(int resId);

	void setRemainingTime(int remainingTimeInSeconds);

	void startDownloadTimeTimer();

	void stopDownloadTimeTimer();
}
