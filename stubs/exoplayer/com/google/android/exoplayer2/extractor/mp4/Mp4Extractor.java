// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.extractor.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/** Reads MP4 files, with mp4parser: the tracks' sample entries and the movie's duration. */
public final class Mp4Extractor implements Extractor {
    @Override
    public long read(File file, List<Format> formats) throws IOException {
        byte[] header = new byte[8];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.read(header) < 8 || header[4] != 'f' || header[5] != 't' || header[6] != 'y' || header[7] != 'p') {
                return C.TIME_UNSET;
            }
        }
        try (IsoFile isoFile = new IsoFile(file.getPath())) {
            MovieBox movie = isoFile.getMovieBox();
            if (movie == null) throw new IOException("No movie box in " + file);
            for (TrackBox track : movie.getBoxes(TrackBox.class)) {
                AbstractSampleEntry entry = track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
                if (entry == null) continue;
                if (entry instanceof AudioSampleEntry) {
                    AudioSampleEntry audio = (AudioSampleEntry) entry;
                    formats.add(new Format(mimeType(entry.getType()), audio.getChannelCount(), (int) audio.getSampleRate(), null));
                } else {
                    formats.add(new Format(mimeType(entry.getType()), Format.NO_VALUE, Format.NO_VALUE, null));
                }
            }
            MovieHeaderBox movieHeader = movie.getMovieHeaderBox();
            return movieHeader.getDuration() * 1000 / movieHeader.getTimescale();
        }
    }

    /** The MIME type of a sample entry type, or null for one that no renderer plays. */
    private static String mimeType(String sampleEntryType) {
        // Only these sample entry types get a MIME type in this stub, and every other type gets
        // null, so no renderer plays that track. ExoPlayer's own MP4 parsing recognises many more
        // types, such as AC-3 and Opus.
        switch (sampleEntryType) {
            case "avc1": case "avc3": return MimeTypes.VIDEO_H264;
            case "hvc1": case "hev1": return MimeTypes.VIDEO_H265;
            case "mp4a": return MimeTypes.AUDIO_AAC;
            default: return null;
        }
    }
}
