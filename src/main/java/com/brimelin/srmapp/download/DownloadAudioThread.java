package com.brimelin.srmapp.download;

import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrecisionTimer;
import com.brimelin.srmapp.wifi.WifiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class DownloadAudioThread extends Thread {

	// Tag
	public static final String TAG = "DownloadAudioThread";

	// Internals
	private DownloadAudioClient mClient;
	private Socket mSocket = null;
	private boolean mRunning = false;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
    private final Object mBytesReadSync = new Object();
	private static final int mCacheSize = 200;
    private long[] mReadTimeStampsMs = new long[mCacheSize];
    private long[] mNumBytesRead = new long[mCacheSize];
    private int mBytesReadIndex = 0;
	private enum DownloadThreadState {
		STARTED, CONNECT_SUCCESS, INIT_STREAM_SUCCESS, DOWNLOAD_STARTED, DOWNLOAD_STOPPED, DOWNLOAD_NO_DATA
	}

	// Constructor
	public DownloadAudioThread(DownloadAudioClient client) {
		mClient = client;
	}

	// Get bytes stored per sec for given amount of ms
	public double getDownloadedBytesPerSec(double duration) {

		// Copy arrays
        long[] timestamps = new long[mCacheSize];
        long[] bytesRead = new long[mCacheSize];
        int bytesReadIndex;
        synchronized (mBytesReadSync) {
            System.arraycopy(mReadTimeStampsMs, 0, timestamps, 0, mCacheSize);
            System.arraycopy(mNumBytesRead, 0, bytesRead, 0, mCacheSize);
            bytesReadIndex = mBytesReadIndex;
        }

        // Go from most recent to least recent
        long deltaTimeMs = 0; // accumulates difference between timestamps
        long lastTimestamp = timestamps[(bytesReadIndex + 2*mCacheSize - 1) % mCacheSize];
        long bytesReadPeriod = 0;
		for (int i = 0; i < mCacheSize; i++) {
            int index = (bytesReadIndex + 2*mCacheSize - i - 2) % mCacheSize;
            long timestamp = timestamps[index];
            long numBytesRead = bytesRead[index];

            if (timestamp == 0 || timestamp > lastTimestamp) {
                // Not enough data yet
                return -1;
            }

            // Compute deltas
            long deltaTimestamp = lastTimestamp - timestamp;
            long newDeltaTimeMs = deltaTimeMs + deltaTimestamp;
            if (newDeltaTimeMs > duration) {
                // We're at the bytes read that happened more than duration ms ago
                // Calculate how much bytes we should have read in that window, assuming even distribution
                // (not 100% accurate, but OK)
                bytesReadPeriod += numBytesRead * ((duration - deltaTimeMs) / deltaTimestamp);
                return bytesReadPeriod / (duration * 0.001);
            } else {
                lastTimestamp = timestamp;
                bytesReadPeriod += numBytesRead;
                deltaTimeMs = newDeltaTimeMs;
			}
        }

        // Recalculate duration in seconds
        double durationSec = deltaTimeMs * 0.001;

		// Return bytes read per sec for given period
		return bytesReadPeriod / durationSec;
	}

	@Override
	public void run() {
		DownloadThreadState state = DownloadThreadState.STARTED;
		WriteDataState writeDataState = WriteDataState.NOT_STARTED;
		int t1 = 0;
		try {
			try {
				t1 = PrecisionTimer.start();

				// Do connect
				if (connectToSocket()) {
					state = DownloadThreadState.CONNECT_SUCCESS; // -> CONNECT_SUCCESS

					LogUtils.d(TAG, "Socket isClosed: " + mSocket.isClosed());
					LogUtils.d(TAG, "Socket isConnected: " + mSocket.isConnected());

					// Init vars
					mSocket.setSoTimeout(5000);
					mInputStream = mSocket.getInputStream();
					mOutputStream = mSocket.getOutputStream();
					state = DownloadThreadState.INIT_STREAM_SUCCESS; // -> INIT_STREAM_SUCCESS

					// Start reading
	                byte[] buffer = new byte[1400 * 16]; // 16 packets
	                long noDataTimeMs;
	                int readResult;
	                boolean noData = true;
					mRunning = true;

					while (true) {

	                    // Reset "no data" timer
	                    noDataTimeMs = 0;

	                    // Read in loop
	                    while (mRunning) {

							// Read data
	                        try {
	                            readResult = mInputStream.read(buffer);
	                        } catch (SocketTimeoutException e) {
	                            // No data has been read for too long
	                            readResult = -1;
	                        }
							if (readResult < 0) {
	                            // Stream ended or no data for too long, stop the while loop
	                            mRunning = false;
							} else if (readResult > 0) {
	                            // Download started, update state
	                            state = DownloadThreadState.DOWNLOAD_STARTED;

	                            // Update read bytes arrays
	                            synchronized (mBytesReadSync) {
	                                mReadTimeStampsMs[mBytesReadIndex] = System.currentTimeMillis();
	                                mNumBytesRead[mBytesReadIndex] = readResult;
	                                mBytesReadIndex = (mBytesReadIndex + 1) % mCacheSize;
	                            }

	                            // Send data to client
	                            writeDataState = mClient.onData(buffer, readResult);
	                            if (writeDataState != WriteDataState.SUCCESS) {
	                                // Stop reading
	                                mRunning = false;
	                            }

	                            // Data was present
	                            noData = false;

	                            // "No data" timer reset
	                            noDataTimeMs = 0;
							} else if (noDataTimeMs < 5000) {
	                            // Not enough data, increment "no data" timer
	                            Thread.sleep(100);
	                            noDataTimeMs += 100;
							} else {
	                            // No data has been read for too long, stop the while loop
	                            mRunning = false;
	                        }
	                    }

	                    // Decide the reason why we stopped
						if (noData) {
							state = DownloadThreadState.DOWNLOAD_NO_DATA;
							mClient.onError(DownloadErrorType.NO_DATA, "");
	                        break;
	                    } else {
	                        state = DownloadThreadState.DOWNLOAD_STOPPED;
	                        break;
	                    }

					}

				} else {
					LogUtils.e(TAG, "Error opening socket");
					mClient.onError(DownloadErrorType.CONNECTION_ERROR, null);
				}
			} catch (UnknownHostException e) {
				LogUtils.e(TAG, "Unknown host: " + e.getLocalizedMessage());
				mClient.onError(DownloadErrorType.CONNECTION_ERROR, e.getLocalizedMessage());
			} catch (IOException e) {
				LogUtils.e(TAG, "I/O error: " + e.getLocalizedMessage());
				mClient.onError(DownloadErrorType.IO_DOWNLOAD_ERROR, e.getLocalizedMessage());
			} catch (Exception e) {
				LogUtils.e(TAG, "Error opening socket: " + e.getLocalizedMessage());
				mClient.onError(DownloadErrorType.CONNECTION_ERROR, e.getLocalizedMessage());
			} finally {
				// Stopped
				mRunning = false;

				// Close streams
				if (mOutputStream != null) {
					mOutputStream.close();
				}
				if (mInputStream != null) {
					mInputStream.close();
				}
				mClient.onClose(writeDataState);

				// Done timing
				Long time = PrecisionTimer.stop(t1);
				LogUtils.d(TAG, "Downloading time: " + time);
			}
		} catch (Exception e) {
			LogUtils.w(TAG, "Unhandled error: " + e.getLocalizedMessage());
			mClient.onError(DownloadErrorType.CLOSING_ERROR, e.getLocalizedMessage());
		}
	}

	// Connect to socket
	private boolean connectToSocket() throws IOException {
		int nTries = 5;
		while (nTries-- > 0) {
			boolean connected = false;
			try {
				try {
					// Connect to destination
					InetAddress dest = InetAddress.getByName(WifiConfig.SRM_IP);
					mSocket = new Socket(dest, WifiConfig.SRM_PORT);

					// Connected
					connected = true;
				} catch (Exception e) {
					e.printStackTrace();

					// Cleanup
					if (mSocket != null) {
						mSocket.close();
					}
				} finally {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				// Interrupted while waiting: stop retrying
				return connected;
			}
			if (connected) {
				return true;
			}
		}

		// Nothing connected
		return false;
	}

}
