package com.brimelin.srmapp.video.player;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;

/**
 * Extractors for the files the app plays: the recorded mp4 videos and the wav files of the SRM,
 * phone and mixed audio.
 */
public class CustomExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        return new Extractor[]{new Mp4Extractor(), new WavExtractor()};
    }
}
