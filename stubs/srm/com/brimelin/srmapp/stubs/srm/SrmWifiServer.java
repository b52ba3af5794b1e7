// Stand-in for the SRM device (see README): not the device's code.
package com.brimelin.srmapp.stubs.srm;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the SRM device: its Wi-Fi side, a TCP server on 127.0.0.1 that streams the selected
 * audio range (as DownloadAudioThread and VerifyAudioData read it) or takes a firmware image (as
 * UploadFirmwareThread sends it).
 */
final class SrmWifiServer implements Runnable {

    private static final String TAG = "SrmWifiServer";
    /** One packet: 4-byte little-endian storage offset, then 1396 audio bytes. */
    static final int AUDIO_BYTES = 1396;
    static final int PACKETS_PER_WRITE = 16;

    private final SrmStandIn mSrm;
    private final ServerSocket mServer;
    /** When at least 0, a download connection is cut after this many audio bytes. */
    volatile long mCutAfterBytes = -1;

    SrmWifiServer(SrmStandIn srm, int port) throws IOException {
        mSrm = srm;
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(this, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try {
                final Socket socket = mServer.accept();
                Thread thread = new Thread(() -> serve(socket), TAG + "-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!mServer.isClosed()) {
                    Log.w(TAG, "Accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            // Room for whole chunks: the app's reads must end on packet boundaries, as they do
            // with the SRM, whose packets each arrive in a TCP segment of their own
            s.setSendBufferSize(1 << 20);
            s.setSoTimeout(30000);
            long expected = mSrm.firmwareBytesExpected();
            if (expected > 0) {
                receiveFirmware(s.getInputStream(), expected);
            } else {
                sendAudio(s.getOutputStream());
                // Wait for the app to close its side once it has all bytes
                while (s.getInputStream().read() >= 0) {
                    // nothing is sent by the app
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Connection ended: " + e);
        }
    }

    private void receiveFirmware(InputStream in, long expected) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] buffer = new byte[22400];
        int read;
        while (image.size() < expected && (read = in.read(buffer)) > 0) {
            image.write(buffer, 0, read);
        }
        mSrm.onFirmwareReceived(image.toByteArray());
    }

    private void sendAudio(OutputStream out) throws IOException {
        try {
            // The app waits a second after it connects before it reads (DownloadAudioThread);
            // data sent before would fill its receive window and arrive split mid-packet
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        long[] range = mSrm.selectedRange();
        long offset = range[0];
        long end = range[0] + range[1];
        long sent = 0;
        while (offset < end) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            for (int p = 0; p < PACKETS_PER_WRITE && offset < end; p++) {
                byte[] audio = mSrm.readStorage(offset, (int) Math.min(AUDIO_BYTES, end - offset));
                if (audio.length == 0) {
                    break;
                }
                chunk.write(new byte[] {(byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24)});
                chunk.write(audio);
                offset += audio.length;
                sent += audio.length;
                if (mCutAfterBytes >= 0 && sent >= mCutAfterBytes) {
                    out.write(chunk.toByteArray());
                    out.flush();
                    throw new IOException("download cut by the test after " + sent + " bytes");
                }
            }
            if (chunk.size() == 0) {
                break;
            }
            out.write(chunk.toByteArray());
            out.flush();
            try {
                // Lets the app read this chunk before the next one arrives
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
