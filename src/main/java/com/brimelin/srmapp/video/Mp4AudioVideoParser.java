/*
 * Builds new MP4 files from existing media using mp4parser. mux combines the video track of one
 * MP4 with the first track of each given audio file, then appends the MP4's own audio track;
 * mp4ToM4a copies only the audio track of an MP4, retrying the read. Track indexes come from
 * Android's MediaExtractor, found by MIME prefix, and are then used to index mp4parser's track
 * list, so the code relies on both listing tracks in the same order. Output goes through
 * BufferedWritableFileByteChannel, which gathers the builder's many small writes and reports
 * running byte totals to Mp4ExportListener.
 */
package com.brimelin.srmapp.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class Mp4AudioVideoParser {

    /**
     * Callback used to monitor the progress of a muxing operation.
     */
    public interface Mp4ExportListener {
        /**
         * Called when the progress of a muxing task increases.
         * @param currentNumBytes the current number of bytes that have been written to disk for the
         *                        mp4 file currently being written to.
         */
        void onWritten(long currentNumBytes);
    }

    public boolean mux(File mp4VideoFile, File audioTrackFile, File resultFile,
                       Mp4ExportListener listener) {
        // Wraps the single audio file in a list so the list overload does all the work.
        List<File> audioFiles = new ArrayList<>();
        audioFiles.add(audioTrackFile);
        return mux(mp4VideoFile, audioFiles, resultFile, listener);
    }

    /**
     * Returns true only after the whole container has been written and the stream closed. Any read
     * or write failure prints the stack trace and returns false, and a partial result file may be
     * left on disk.
     */
    public boolean mux(File mp4VideoFile, List<File> audioTrackFiles, File resultFile,
                       Mp4ExportListener listener) {
        Movie mp4VideoMovie;
        try {
            mp4VideoMovie = MovieCreator.build(mp4VideoFile.getPath());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        List<Movie> audioMovies = new ArrayList<>();
        try {
            for (File trackFile : audioTrackFiles) {
                // A failure on any one audio file aborts the whole mux, and the movies already
                // built are discarded.
                audioMovies.add(MovieCreator.build(trackFile.getPath()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        List<Track> mp4VideoTracks = mp4VideoMovie.getTracks();
        Movie outputMovie = new Movie();

        // MediaExtractor opens the file a second time here. It returns -1 when no video track
        // exists or the file cannot be opened, and the output then has no video track.
        int videoTrackIndex = getVideoTrackIndex(mp4VideoFile);
        if (videoTrackIndex >= 0 && mp4VideoTracks.size() > videoTrackIndex) {
            outputMovie.addTrack(mp4VideoTracks.get(videoTrackIndex));
        }

        for (Movie audioMovie : audioMovies) {
            // Only the first track of each audio file is used, so each file must contain at least
            // one track.
            outputMovie.addTrack(audioMovie.getTracks().get(0));
        }
        // The MP4's own audio is added after the supplied tracks. The resulting track order is:
        // video, then supplied audio in list order, then the original audio.
        int audioTrackIndex = getAudioTrackIndex(mp4VideoFile);
        if (audioTrackIndex >= 0 && mp4VideoTracks.size() > audioTrackIndex) {
            outputMovie.addTrack(mp4VideoTracks.get(audioTrackIndex));
        }

        // Build output file
        Container out = new DefaultMp4Builder().build(outputMovie);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(resultFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // The listener may be null, because dumpToFile checks for it before each call.
        BufferedWritableFileByteChannel byteBufferByteChannel =
                new BufferedWritableFileByteChannel(fos, listener);

        try (fos) {
            out.writeContainer(byteBufferByteChannel);
            // The channel must be closed before fos is flushed, because close writes the bytes
            // still held in the buffer; without it, the end of the file would be missing.
            byteBufferByteChannel.close();
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * onSuccess receives the loop counter at the moment reading succeeded, which is the number of
     * failed attempts before it (0 when the first try works).
     */
    public interface ParserListener {
        void onSuccess(int nAttempts);
        void onFailed(String errorMessage);
    }

    /**
     * Reports the outcome both through listener and through the return value. Each failure path
     * calls onFailed exactly once and then returns false.
     */
    public boolean mp4ToM4a(File mp4File, File targetM4aFile,
                            ParserListener listener,
                            Mp4ExportListener exportListener) {
        Movie audioMovie = null;
        // Retry building the Movie up to 20 times while it cannot be read.
        int i = 0;
        // Makes up to 20 attempts 50 ms apart, about one second at most. An interrupt during the
        // sleep stops retrying at once, leaving audioMovie null unless an earlier attempt set it.
        for (; i < 20; i++) {
            try {
                audioMovie = MovieCreator.build(mp4File.getPath());
                if (audioMovie != null) {
                    break;
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (audioMovie != null) {
            int audioTrackIndex = getAudioTrackIndex(mp4File);
            // The index comes from MediaExtractor but is applied to mp4parser's track list, so it
            // is bounds-checked against that list.
            if (audioTrackIndex >= 0 && audioMovie.getTracks().size() > audioTrackIndex) {
                Track track = audioMovie.getTracks().get(audioTrackIndex);
                Movie outputMovie = new Movie();
                outputMovie.addTrack(track);

                Container out = new DefaultMp4Builder().build(outputMovie);

                try (FileOutputStream fos = new FileOutputStream(targetM4aFile)) {
                    BufferedWritableFileByteChannel byteBufferByteChannel =
                            new BufferedWritableFileByteChannel(fos, exportListener);
                    out.writeContainer(byteBufferByteChannel);
                    byteBufferByteChannel.close();
                    fos.flush();
                    fos.close();
                    // For example, a value of 3 means three attempts failed before the fourth
                    // succeeded.
                    listener.onSuccess(i);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFailed("Failed to write m4a file: " + targetM4aFile.getPath());
                }
            } else {
                listener.onFailed("No audio track found in mp4: " + mp4File.getPath());
            }
        } else {
            listener.onFailed("Failed to build video from mp4: " + mp4File.getPath());
        }
        return false;
    }

    private int getVideoTrackIndex(File file) {
        return getTrackIndex(file, "video/");
    }

    private int getAudioTrackIndex(File file) {
        return getTrackIndex(file, "audio/");
    }

    /**
     * Returns the index of the first track whose MIME type starts with mimePrefix. It returns -1
     * when no track matches or when setDataSource throws IOException.
     */
    private int getTrackIndex(File file, String mimePrefix) {
        MediaExtractor mediaExtractor = null;
        int foundTrackIndex = -1;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(file.getPath());

            int numTracks = mediaExtractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                // A track without a MIME entry would make getString return null, so each track
                // format is expected to carry one.
                if (format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                    // Select the track
                    mediaExtractor.selectTrack(i);
                    foundTrackIndex = i;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mediaExtractor != null) {
                // Releasing in finally frees the extractor's native resources on every path,
                // including the early break.
                mediaExtractor.release();
            }
        }

        return foundTrackIndex;
    }

    /**
     * {@link WritableByteChannel} that buffers the written bytes. This is useful for cases where
     * a relatively low number of bytes gets written but at a high frequency. A buffer for storing
     * the raw bytes is allocated internally. Buffered bytes are written to the output stream when
     * the buffer is full and on {@link #close()}. This class is intended to be used for
     * muxing a single file only. Once {@link #close()} is called, no further bytes may be written.
     */
    private static class BufferedWritableFileByteChannel implements WritableByteChannel {
        /**
         * This is the initial capacity. A single write larger than this replaces the buffer with
         * one of exactly the write's size.
         */
        private static final int BUFFER_CAPACITY = 1_000_000;

        /**
         * Set false by close and reported through isOpen.
         */
        private boolean isOpen = true;
        private final OutputStream mOutputStream;
        private ByteBuffer mByteBuffer;
        /**
         * This is the backing array of mByteBuffer. dumpToFile writes straight from it, so both
         * must always be replaced together, as write does.
         */
        private byte[] rawBuffer = new byte[BUFFER_CAPACITY];
        private Mp4ExportListener mListener;
        /**
         * Holds the running total of bytes written to the stream, which is what the listener
         * receives.
         */
        private long mNumBytesExported = 0L;

        private BufferedWritableFileByteChannel(OutputStream outputStream,
                                                Mp4ExportListener listener) {
            this.mOutputStream = outputStream;
            this.mByteBuffer = ByteBuffer.wrap(this.rawBuffer);
            this.mListener = listener;
        }

        @Override
        public int write(ByteBuffer inputBuffer) throws IOException {
            // Worked example: the buffer holds 999,900 bytes and 200 bytes arrive. 200 is more
            // than the 100 remaining, so the 999,900 bytes are dumped, the buffer is cleared, and
            // the 200 bytes are stored. If 2,000,000 bytes arrive instead, the cleared buffer is
            // still too small, so a 2,000,000-byte array takes its place for this and later
            // writes.
            int inputBufferSize = inputBuffer.remaining();
            if (inputBufferSize > mByteBuffer.remaining()) {
                dumpToFile();
                ((Buffer) mByteBuffer).clear();
                if (inputBufferSize > mByteBuffer.remaining()) {
                    rawBuffer = new byte[inputBufferSize];
                    mByteBuffer = ByteBuffer.wrap(rawBuffer);
                }
            }

            try {
                mByteBuffer.put(inputBuffer);
            } catch (Exception e) {
                // Any failure while copying is surfaced as IOException, which is the only checked
                // exception the channel contract allows.
                throw new IOException();
            }

            // Always reports the whole input as consumed, and callers use this count to advance.
            return inputBufferSize;
        }

        @Override
        public boolean isOpen() {
            return this.isOpen;
        }

        @Override
        public void close() throws IOException {
            // Writes out the remaining bytes but does not close mOutputStream, which stays owned
            // by the caller.
            dumpToFile();
            this.isOpen = false;
        }

        /**
         * Writes bytes 0 to position() of rawBuffer without resetting the position; callers clear
         * it. The listener receives the running total, not the size of this chunk. Stream errors
         * surface as IOException.
         */
        private void dumpToFile() throws IOException {
            mOutputStream.write(rawBuffer, 0, mByteBuffer.position());
            mNumBytesExported += mByteBuffer.position();
            if (mListener != null) {
                mListener.onWritten(mNumBytesExported);
            }
        }
    }
}
