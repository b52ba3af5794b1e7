/*
 * Shadows MediaMuxer so that muxing into a path ending in .m4a also collects each track's format
 * and sample bytes, then writes them as an MPEG-4 file with mp4parser when the muxer stops. The
 * constructor leaves the path in a thread-local, so the static nativeSetup, which gets only a file
 * descriptor, can tie the returned handle to that path. The later native calls find the tracks by
 * that handle, and each call is also forwarded to ShadowMediaMuxer. write and SampleTrack are
 * public, so tests can build MPEG-4 inputs directly.
 */
package com.brimelin.srmapp.video;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's muxer writes the bare samples. For the app's .m4a files, which mp4parser reads
 * back to mux the exported video, this one writes a real MPEG-4 file of the muxed tracks instead.
 * Registered for all tests in robolectric.properties; other files are written as Robolectric does.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer extends ShadowMediaMuxer {

    /**
     * Path of the muxer being constructed on this thread; it is set only while __constructor__
     * runs.
     */
    private static final ThreadLocal<String> sOpeningPath = new ThreadLocal<>();
    /**
     * Handle to output path, for .m4a outputs only; the entry is removed on stop.
     */
    private static final Map<Long, String> sPaths = new ConcurrentHashMap<>();
    /**
     * Handle to tracks in the order they were added; nativeWriteSampleData indexes this list with
     * the muxer's trackIndex.
     */
    private static final Map<Long, List<SampleTrack>> sTracks = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        // Set before super, because the native setup reached during construction reads it to learn
        // the path.
        sOpeningPath.set(path);
        super.__constructor__(path, format);
        sOpeningPath.remove();
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        long handle = ShadowMediaMuxer.nativeSetup(fd, format);
        String path = sOpeningPath.get();
        // Outputs of any other kind get no map entries, so the methods below only forward for
        // them.
        if (path != null && path.endsWith(".m4a")) {
            sPaths.put(handle, path);
            sTracks.put(handle, new ArrayList<>());
        }
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        List<SampleTrack> tracks = sTracks.get(handle);
        if (tracks != null) {
            List<String> names = Arrays.asList(keys);
            String mime = (String) values[names.indexOf(MediaFormat.KEY_MIME)];
            // A format with no sample rate, such as video, gets 90000, which then becomes the
            // track's time scale; a missing channel count becomes 0.
            int rate = names.contains(MediaFormat.KEY_SAMPLE_RATE) ? (Integer) values[names.indexOf(MediaFormat.KEY_SAMPLE_RATE)] : 90000;
            int channels = names.contains(MediaFormat.KEY_CHANNEL_COUNT) ? (Integer) values[names.indexOf(MediaFormat.KEY_CHANNEL_COUNT)] : 0;
            tracks.add(new SampleTrack(mime, rate, channels));
        }
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags) {
        List<SampleTrack> tracks = sTracks.get(handle);
        // Samples of size 0 are not stored as MPEG-4 samples.
        if (tracks != null && size > 0) {
            // Copies the bytes into a buffer of its own; slicing a duplicate leaves the caller's
            // position and limit untouched.
            ByteBuffer data = ByteBuffer.allocate(size);
            data.put((ByteBuffer) byteBuf.duplicate().position(offset).limit(offset + size)).flip();
            tracks.get(trackIndex).add(data, presentationTimeUs);
        }
        ShadowMediaMuxer.nativeWriteSampleData(handle, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        // The base shadow stops first; the MPEG-4 file then replaces whatever was written at the
        // same path, since FileOutputStream truncates it.
        ShadowMediaMuxer.nativeStop(handle);
        String path = sPaths.remove(handle);
        if (path != null) {
            try {
                // Both map entries for the handle are removed, so a stopped muxer leaves no state
                // behind.
                write(new File(path), new ArrayList<>(sTracks.remove(handle)));
            } catch (IOException e) {
                // Wrapped because nativeStop cannot declare IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Writes the tracks as an MPEG-4 file. */
    public static void write(File file, List<? extends Track> tracks) throws IOException {
        Movie movie = new Movie();
        for (Track track : tracks) {
            movie.addTrack(track);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // DefaultMp4Builder lays out the container from the tracks' samples, durations and
            // sample description boxes.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * A track of the given samples: "video/..." as an avc1 entry, audio as an mp4a entry of the
     * channel count and rate, on the rate as time scale. Each sample lasts until the next one's
     * time; the last one as long as the one before.
     */
    public static class SampleTrack extends AbstractTrack {
        private final boolean mVideo;
        private final TrackMetaData mMetaData = new TrackMetaData();
        private final SampleDescriptionBox mDescription = new SampleDescriptionBox();
        private final List<Sample> mSamples = new ArrayList<>();
        /**
         * Presentation times in microseconds, parallel to mSamples.
         */
        private final List<Long> mTimesUs = new ArrayList<>();

        public SampleTrack(String mime, int rate, int channels) {
            super(mime);
            // Any mime type not starting with "video/" is treated as audio.
            mVideo = mime.startsWith("video/");
            AbstractSampleEntry entry;
            if (mVideo) {
                VisualSampleEntry visual = new VisualSampleEntry("avc1");
                // A fixed 320x240 is written, whatever the samples hold.
                visual.setWidth(320);
                visual.setHeight(240);
                visual.setHorizresolution(72);
                visual.setVertresolution(72);
                visual.setFrameCount(1);
                visual.setDepth(24);
                entry = visual;
                mMetaData.setWidth(320);
                mMetaData.setHeight(240);
            } else {
                AudioSampleEntry audio = new AudioSampleEntry("mp4a");
                audio.setChannelCount(channels);
                audio.setSampleRate(rate);
                audio.setSampleSize(16);
                entry = audio;
                mMetaData.setVolume(1);
            }
            entry.setDataReferenceIndex(1);
            mDescription.addBox(entry);
            // The time scale is the rate: samples per second for audio, or the 90000 default for
            // video.
            mMetaData.setTimescale(rate);
            mMetaData.setLanguage("eng");
        }

        public void add(ByteBuffer data, long timeUs) {
            mSamples.add(new SampleImpl(data));
            mTimesUs.add(timeUs);
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[mTimesUs.size()];
            for (int i = 1; i < durations.length; i++) {
                // Microsecond gaps converted to time-scale units, multiplying before dividing: a
                // 33,333 µs gap at 90000 gives 2999, and at 48000 gives 1599.
                durations[i - 1] = (mTimesUs.get(i) - mTimesUs.get(i - 1)) * mMetaData.getTimescale() / 1_000_000;
            }
            // With a single sample, its duration stays 0.
            if (durations.length > 1) durations[durations.length - 1] = durations[durations.length - 2];
            return durations;
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return mDescription;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return mMetaData;
        }

        @Override
        public String getHandler() {
            return mVideo ? "vide" : "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return mSamples;
        }

        /**
         * Nothing is released; the samples live in memory.
         */
        @Override
        public void close() {
        }
    }
}
