package com.brimelin.srmapp.download;

import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;

/**
 * Download audio listener implementation. Serves as a callback class when:
 * <ul>
 *     <li>An error occurs during audio download.</li>
 *     <li>Audio data has been received or an audio download is completed</li>
 * </ul>
 */
public interface DownloadAudioListener {

    /**
     * Triggered when an error occurs during audio download.
     *
     * @param errorType (DownloadErrorType) - Audio download error type
     * @param errorMessage (String)         - Audio download error message
     */
    void onDownloadAudioError(DownloadErrorType errorType, String errorMessage);

    /**
     * Called when audio data has been received from the device.
     *
     * @param totalNrBytesReceived The total number of bytes received from the device.
     * @param writeDataState An output state indicating if a specific operation was completed successfully.
     */
    void onDataReceived(long totalNrBytesReceived, WriteDataState writeDataState);
}
