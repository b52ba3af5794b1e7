/*
 * Writes and patches the 44-byte WAV header. createWavFile writes a header sized from the PCM
 * data, then the data itself. setSizeInWavHeader rewrites the two size fields of an existing file
 * once the sample count is known, so a streaming writer can start with a zero-size header and fix
 * it afterwards.
 */
package com.brimelin.srmapp.audio.encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class WavEncoder {

    public static final int WAV_HEADER_SIZE = 44;
    
    /**
     * Encode byte array of audio data to wav file
     * @param aPcmAudioData the audio data to write to .wav file
     * @param aOutputFile the destination file of the encoding
     */
    public static void createWavFile(ByteArrayOutputStream aPcmAudioData, File aOutputFile, int aSampleRate, int aNumChannels) {
        
        try (final FileOutputStream fileOutputStream = new FileOutputStream(aOutputFile)) {
            // The PCM byte count is halved to give the number of 16-bit values, e.g. 2000 bytes
            // gives 1000.
            final byte[] wavHeader = WavHeader.getWAVHeader(aSampleRate, aNumChannels, (int)(aPcmAudioData.size() * 0.5));
            fileOutputStream.write(wavHeader);
            fileOutputStream.write(aPcmAudioData.toByteArray());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static boolean setSizeInWavHeader(File aInputFile, int aNumSamples, int aNumChannels) {
        
        try {

            if (!aInputFile.exists()) {
                return false;
            }

            int bytesPerSample = 2;
            // Samples times 2 bytes times channels, e.g. 1000 stereo samples give 4000 data bytes.
            int bytesWritten = aNumSamples * (bytesPerSample * aNumChannels);

            // Mode "rw" patches the header in place without truncating the audio data.
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(aInputFile, "rw")) {

            // Skips the "RIFF" tag so the pointer sits on the RIFF chunk size at offset 4.
            if (randomAccessFile.skipBytes(4) != 4) {
                randomAccessFile.close();
                return false;
            }

            // RIFF size is the file length minus 8, which is 36 plus the data bytes with a 44-byte
            // header, e.g. 4036.
            int chunkSize = 36 + bytesWritten;
            // WAV stores sizes little-endian, so the lowest byte goes first.
            byte[] mainChunkSize = new byte[]{(byte) (chunkSize & 0xff), (byte) ((chunkSize >> 8) & 0xff), (byte) ((chunkSize >> 16) & 0xff), (byte) ((chunkSize >> 24) & 0xff)};
            randomAccessFile.write(mainChunkSize);

            // After the 4-byte write the pointer is at offset 8; skipping 32 reaches offset 40,
            // the data chunk size.
            if (randomAccessFile.skipBytes(32) != 32) {
                randomAccessFile.close();
                return false;
            }

            byte[] subChunkSize = new byte[]{(byte) (bytesWritten & 0xff), (byte) ((bytesWritten >> 8) & 0xff), (byte) ((bytesWritten >> 16) & 0xff), (byte) ((bytesWritten >> 24) & 0xff)};
            randomAccessFile.write(subChunkSize);

            randomAccessFile.close();

            return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
