package com.brimelin.srmapp.audio;

import android.media.MediaRecorder;

/**
 * Class that uses the builtin mic as sound meter.
 */
public class SoundMeter {
    
    private MediaRecorder mRecorder = null;

    /**
     * Creates a new MediaRecorder that records from the mic to /dev/null.
     * 
     * @return true when the recorder was started
     */
    public boolean start() {
        // Only one recorder at a time; calling start while one exists returns false and leaves it
        // running.
        if (mRecorder == null) {
            try {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Encoded audio is discarded in /dev/null; the recorder is kept only so
                // getMaxAmplitude can be read.
                mRecorder.setOutputFile("/dev/null");
                mRecorder.prepare();
                mRecorder.start();
                return true;
            } catch (Exception e) {
            	e.printStackTrace();
            	if (mRecorder != null) {
            	    mRecorder.release();
            	    mRecorder = null;
            	}
            }
        }
        return false;
    }

    /**
     * Kills the current running MediaRecorder.
     */
    public boolean stop() {
        if (mRecorder != null) {
        	try {
                mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
	            // Cleared in finally so that even a failed stop leaves the meter ready for a new
	            // start.
	            mRecorder.release();
	            mRecorder = null;
			}
            
            return true;
        }
        return false;
    }
    
    /**
     * Get the current maximum value of the mic.
     * 
     * @return the maximum amplitude, or -1 when not available
     */
    public int getAmplitude() {
        if (mRecorder != null) {
        	try {
        		// MediaRecorder reports the peak since the previous call, so every read resets the
        		// peak.
        		return (mRecorder.getMaxAmplitude());
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
        } else {
            return -1;
        }

    }

    /**
     * Returns the current microphone input level.
     * @return the current amplitude level, value between 0 and 1.
     */
	public float getAmplitudeNormalized() {
		int amplitude = getAmplitude();
		// Dividing by 32767 maps the 16-bit peak to 0..1, e.g. 16384 gives about 0.5; -1 is passed
		// through as "not available".
		if (amplitude >= 0 )
			return amplitude / 32767f;
		else
			return -1;
	}

}
