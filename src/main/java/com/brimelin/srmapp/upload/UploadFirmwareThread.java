/*
 * Streams a firmware asset over a TCP socket on its own thread and reports each step to
 * UploadFirmwareClient. run() connects with retries, opens the socket streams and the asset
 * stream, then copies the file in chunks of up to the buffer size, reporting the running total
 * after each flushed write. The copy ends at end of file, on interrupt, or on an exception. The
 * finally block then closes the streams and hands the final state and counts to the client's
 * onClose. Errors thrown while closing are caught by the outer try and reported as CLOSING_ERROR.
 */
package com.brimelin.srmapp.upload;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.brimelin.srmapp.upload.types.UploadDataState;
import com.brimelin.srmapp.upload.types.UploadErrorType;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrecisionTimer;
import com.brimelin.srmapp.wifi.WifiConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class UploadFirmwareThread extends Thread {
    public final static String TAG = UploadFirmwareThread.class.getSimpleName();

    private UploadFirmwareClient mClient;
    private Socket mSocket = null;
    /**
     * Set true just before the copy loop and false in the finally block.
     */
    private boolean mRunning = false;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private FileInputStream mFileInputStream = null;

    //----------------------------------------------------------------------------------------------

    private enum UploadThreadState {
        STARTED,
        CONNECT_SUCCESS,
        INIT_STREAM_SUCCESS,
        UPLOAD_STARTED,
        UPLOAD_STOPPED,
        UPLOAD_NO_DATA,
    }

    //----------------------------------------------------------------------------------------------

    public UploadFirmwareThread(UploadFirmwareClient client) {
        mClient = client;
    }

    public void run() {
        UploadThreadState uploadState = UploadThreadState.STARTED;
        // Becomes COMPLETED once the whole file has been read and sent.
        UploadDataState dataState = UploadDataState.NOT_STARTED;
        long fileLength = 0;
        long writtenBytes = 0;
        int startTime = 0;

        try {
            try {
                startTime = PrecisionTimer.start();

                // This return still runs the finally block, so onClose gets a length and count of
                // 0 and the client adds DATA_INCOMPLETE after SOCKET_ERROR.
                if (!connectToSocket()) {
                    LogUtils.e(TAG, "Error opening socket");
                    mClient.onError(UploadErrorType.SOCKET_ERROR, null);
                    return;
                }
                uploadState = UploadThreadState.CONNECT_SUCCESS;

                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
                uploadState = UploadThreadState.INIT_STREAM_SUCCESS;

                // Stays set until at least one chunk has been written
                boolean errorEncountered = true;
                byte[] buf = new byte[22400];
                mRunning = true;

                AssetFileDescriptor firmwareFile = mClient.getFirmwareFile();
                mFileInputStream = firmwareFile.createInputStream();
                // getLength can return AssetFileDescriptor.UNKNOWN_LENGTH (-1), and the client's
                // onClose treats any length of 0 or less as incomplete.
                fileLength = firmwareFile.getLength();

                int bytesRead;
                writtenBytes = 0;
                // An interrupt from the client's start or stop ends the upload after this chunk.
                while (mRunning && !isInterrupted() && (bytesRead = mFileInputStream.read(buf)) > 0) {
                    uploadState = UploadThreadState.UPLOAD_STARTED;

                    Log.d(TAG, "Write firmware bytes: " + bytesRead);
                    mOutputStream.write(buf, 0, bytesRead);
                    mOutputStream.flush();

                    // The total is cumulative: for a 50000-byte file whose reads fill the buffer,
                    // the client sees 22400, 44800, then 50000.
                    writtenBytes += bytesRead;
                    mClient.onDataWritten(writtenBytes, false, false);
                    errorEncountered = false;
                }

                if (errorEncountered) {
                    uploadState = UploadThreadState.UPLOAD_NO_DATA;
                    mClient.onError(UploadErrorType.NO_DATA, "");
                } else {
                    uploadState = UploadThreadState.UPLOAD_STOPPED;
                    // An interrupt before end of file leaves writtenBytes below fileLength, so
                    // dataState stays NOT_STARTED and the client reports DATA_INCOMPLETE.
                    if (writtenBytes >= fileLength) {
                        dataState = UploadDataState.COMPLETED;
                    }
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, "Unknown host: " + e.getLocalizedMessage());
                mClient.onError(UploadErrorType.CONNECTION_ERROR, e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, "I/O error: " + e.getLocalizedMessage());
                mClient.onError(UploadErrorType.IO_UPLOAD_ERROR, e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error opening socket: " + e.getLocalizedMessage());
                mClient.onError(UploadErrorType.SOCKET_ERROR, e.getLocalizedMessage());
            } finally {
                // If any close throws, the remaining closes and onClose are skipped, and the outer
                // catch reports CLOSING_ERROR instead.
                mRunning = false;
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
                if (mInputStream != null) {
                    mInputStream.close();
                }
                mClient.onClose(dataState, fileLength, writtenBytes);
                LogUtils.d(TAG, "Uploading time: " + PrecisionTimer.stop(startTime));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unhandled error: " + e.getLocalizedMessage());
            mClient.onError(UploadErrorType.CLOSING_ERROR, e.getLocalizedMessage());
        }
    }

    private boolean connectToSocket() throws IOException {
        boolean success = true;
        boolean interrupted = false;

        // Up to five attempts, each followed by a one-second sleep; the finally block runs even
        // after a successful connect, so the return takes effect only after that sleep.
        int numRetries = 5;
        int timeout = 1000;
        for (int i = 0; i < numRetries; i++) {
            try {
                InetAddress serverAddr = InetAddress.getByName(WifiConfig.SRM_IP);
                mSocket = new Socket(serverAddr, WifiConfig.SRM_PORT);
                return success;
            } catch (Exception e) {
                e.printStackTrace();
                if (mSocket != null) {
                    mSocket.close();
                }
            } finally {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ieE) {
                    // InterruptedException clears the thread's interrupt status, so this flag
                    // carries the stop request out of the loop.
                    interrupted = true;
                }
            }
            // Stop retrying when interrupted while waiting
            if (interrupted) break;
        }
        return false;
    }

}
