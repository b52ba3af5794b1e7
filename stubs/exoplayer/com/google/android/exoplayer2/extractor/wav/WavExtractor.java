// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.extractor.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Reads RIFF WAVE files: one PCM track, whose duration is the data size over the byte rate. */
public final class WavExtractor implements Extractor {
    @Override
    public long read(File file, List<Format> formats) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            if (in.read(header) < 12 || !"RIFF".equals(id(header)) || !"WAVE".equals(new String(header, 8, 4, StandardCharsets.US_ASCII))) {
                return C.TIME_UNSET;
            }
            ByteBuffer fmt = null;
            byte[] chunk = new byte[8];
            while (in.read(chunk) == 8) {
                long size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xFFFFFFFFL;
                long next = in.getFilePointer() + size + (size & 1);
                if ("fmt ".equals(id(chunk)) && size >= 16) {
                    byte[] data = new byte[16];
                    in.readFully(data);
                    fmt = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                } else if ("data".equals(id(chunk)) && fmt != null && fmt.getInt(8) > 0) {
                    formats.add(new Format(MimeTypes.AUDIO_RAW, fmt.getShort(2), fmt.getInt(4), null));
                    // A size past the end of the file, as in a header written before its data, counts the bytes there.
                    return Math.min(size, in.length() - in.getFilePointer()) * 1000 / fmt.getInt(8);
                }
                in.seek(next);
            }
            throw new IOException("No format or data chunk in " + file);
        }
    }

    private static String id(byte[] bytes) {
        return new String(bytes, 0, 4, StandardCharsets.US_ASCII);
    }
}
