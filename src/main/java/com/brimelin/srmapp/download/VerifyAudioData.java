package com.brimelin.srmapp.download;

import com.brimelin.srmapp.ble.BleUtils;

public class VerifyAudioData {

	// Constants
	private static final int NUM_OFFSET_BYTES = 4;
	private static final int NUM_AUDIO_BYTES = 1396;
	private static final int NUM_PACKET_BYTES = NUM_OFFSET_BYTES + NUM_AUDIO_BYTES;
	private static final int NUM_EXTRA_BYTES = 10 * NUM_AUDIO_BYTES;

	/**
	 * Calculates the bytes to write. Checks for missing segments.
	 *
	 * @return bytes to write
	 */
	public static Result getBytesToWrite(AudioSegment audioSegment, byte[] bytes, int numBytes) {
		// Vars
		int j = 0;
		int offset = NUM_OFFSET_BYTES;
		long currentOffset = audioSegment.getCurOffset();
		Result result = new Result();

		int numPackets = numBytes / (NUM_PACKET_BYTES);
		int numOffsetBytes = numPackets * NUM_OFFSET_BYTES;
		int numAudioBytes = numBytes - numOffsetBytes;
		int minBufferSize = Math.max(audioSegment.getMinBufferSize(), numAudioBytes + NUM_EXTRA_BYTES);
		result.mBytesToWrite = new byte[minBufferSize];

		// Start counting segments
		int i = 0;
		int numMissingBytes = 0;
		int missingBytesBufferGrow = NUM_EXTRA_BYTES;
		while (i < numBytes) {
			// Test current offset
			long offsetAbsLittleEndian = BleUtils.getUInt32LittleEndian(bytes, i);
			long offsetMissingLittleEndian = offsetAbsLittleEndian - (currentOffset + NUM_AUDIO_BYTES);

			// Number of audio bytes in this packet
			int audioNumBytesToCopy = Math.min(NUM_AUDIO_BYTES, numBytes - i - NUM_OFFSET_BYTES);
			if (offsetMissingLittleEndian > 0) {
				// Add the number of missing bytes
				result.mNumAudioBytesExpected += offsetMissingLittleEndian;
				j += offsetMissingLittleEndian;
				numMissingBytes += offsetMissingLittleEndian;

				// Add extra missing segment
				audioSegment.addMissingSegment(new AudioSegment(audioSegment, currentOffset + NUM_AUDIO_BYTES, offsetMissingLittleEndian));

				// Grow buffer
				if (numMissingBytes >= missingBytesBufferGrow) {
					missingBytesBufferGrow = ((numMissingBytes / NUM_EXTRA_BYTES) + 1) * NUM_EXTRA_BYTES;
					minBufferSize = result.mBytesToWrite.length + missingBytesBufferGrow;
					byte[] missingBuffer = new byte[minBufferSize];
					System.arraycopy(result.mBytesToWrite, 0, missingBuffer, 0, result.mBytesToWrite.length);
					result.mBytesToWrite = missingBuffer;
				}
			}
			
			// Prepare and execute array copy check
			System.arraycopy(bytes, offset, result.mBytesToWrite, j, audioNumBytesToCopy);
			j += audioNumBytesToCopy;
			result.mNumAudioBytesReceived += audioNumBytesToCopy;
			result.mNumAudioBytesExpected += audioNumBytesToCopy;

			// Increase indexes
			offset += NUM_PACKET_BYTES;
			i += NUM_PACKET_BYTES;

			// Prepare for new seq
			currentOffset = offsetAbsLittleEndian;
		}

		// Save state
		audioSegment.setMinBufferSize(minBufferSize);
		audioSegment.setCurOffset(currentOffset);

		// Success
		return result;
	}



	// Return object
	public static class Result {
		public byte[] mBytesToWrite;
		public int mNumAudioBytesExpected;
		public int mNumAudioBytesReceived;

	}
}
