/*
 * Runs a firmware upload on a background thread and passes its results to one listener. start()
 * refuses to run without a file, stops any earlier thread, then launches an UploadFirmwareThread
 * that reads the file back through getFirmwareFile(). The thread reports progress through
 * onDataWritten and failures through onError, and calls onClose after its streams are closed.
 * onClose turns the final byte counts into either a closing progress event or a DATA_INCOMPLETE
 * error.
 */
package com.brimelin.srmapp.upload;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.brimelin.srmapp.upload.types.UploadDataState;
import com.brimelin.srmapp.upload.types.UploadErrorType;

public class UploadFirmwareClient {
    public final static String TAG = "DownloadAudioClient";

    private final UploadFirmwareListener mListener;
    private UploadFirmwareThread mThread = null;
    private AssetFileDescriptor mFirmwareFile;

    //----------------------------------------------------------------------------------------------

    public UploadFirmwareClient(AssetFileDescriptor firmwareFile, UploadFirmwareListener listener) {
        mFirmwareFile = firmwareFile;
        this.mListener = listener;
    }

    public AssetFileDescriptor getFirmwareFile() {
        return mFirmwareFile;
    }

    public boolean start() {
        if (mFirmwareFile == null) return false;

        // Interrupts any earlier upload first, but does not wait for it, so the old thread may
        // still finish its current chunk and send its last callbacks.
        stop();

        mThread = new UploadFirmwareThread(this);
        mThread.start();
        return true;
    }

    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    public void onError(UploadErrorType type, String message) {
        if (mListener != null) mListener.onUploadFirmwareError(type, message);
    }

    public void onClose(UploadDataState dataState, long firmwareFileLength, long writtenBytes) {
        // Length 1000 with 1000 written sends onDataWritten(1000, true, finished); 600 of 1000, or
        // a length of 0 after a failed connect, is reported as DATA_INCOMPLETE, after any earlier
        // onError.
        if (firmwareFileLength > 0 && writtenBytes >= firmwareFileLength) {
            if(mListener != null) {
                boolean finished = dataState == UploadDataState.COMPLETED;
                mListener.onDataWritten(writtenBytes, true, finished);
            }
        } else if (mListener != null) {
            Log.d(TAG, "Written bytes: " + writtenBytes + " but expected: " + firmwareFileLength);
            mListener.onUploadFirmwareError(UploadErrorType.DATA_INCOMPLETE, "Written bytes: " + writtenBytes + " but expected: " + firmwareFileLength);
        }
    }

    public void onDataWritten(long bytes, boolean isClosed, boolean isFinished) {
        if (mListener != null) mListener.onDataWritten(bytes, isClosed, isFinished);
    }

    //----------------------------------------------------------------------------------------------

    public interface UploadFirmwareListener {
        void onUploadFirmwareError(UploadErrorType type, String es);

        void onDataWritten(long totalBytes, boolean isClosed, boolean isFinished);
    }
}
