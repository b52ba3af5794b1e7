/*
 * DefaultRenderersFactory subclass that puts a single ChannelMixingAudioProcessor into the audio
 * chain and appends LibopusAudioRenderer after the default audio renderers. Both kinds of renderer
 * receive the same processor array, so Opus audio also goes through the channel mixer.
 * getChannelMixingAudioProcessor exposes that processor so its levels can be changed during
 * playback.
 */
package com.brimelin.srmapp.video.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.brimelin.srmapp.video.player.opus.LibopusAudioRenderer;

import java.util.ArrayList;

public class CustomRenderersFactory extends DefaultRenderersFactory {

    public static final String TAG = "CustomRenderersFactory";
    private ChannelMixingAudioProcessor channelMixingAudioProcessor;

    public CustomRenderersFactory(Context context) {
        // The shorter constructors fill in defaults: no DRM session manager, extension renderer
        // mode 0, and 5000 ms allowed video joining time.
        this(context, null);
    }

    public CustomRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        this(context, drmSessionManager, 0);
    }

    public CustomRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, int extensionRendererMode) {
        this(context, drmSessionManager, extensionRendererMode, 5000L);
    }

    public CustomRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, int extensionRendererMode, long allowedVideoJoiningTimeMs) {
        super(context, drmSessionManager, extensionRendererMode, allowedVideoJoiningTimeMs);
    }

    @Override
    protected void buildAudioRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, AudioProcessor[] audioProcessors, Handler eventHandler, AudioRendererEventListener eventListener, int extensionRendererMode, ArrayList<Renderer> out) {
        // The default audio renderers are added first, so the Opus renderer comes after them in
        // the list.
        super.buildAudioRenderers(context, drmSessionManager, audioProcessors, eventHandler, eventListener, extensionRendererMode, out);
        try {
            // Failing to create the Opus renderer is rethrown unchecked, which aborts renderer
            // building instead of silently continuing without Opus.
            out.add(new LibopusAudioRenderer (eventHandler, eventListener, audioProcessors));
            Log.i(TAG, "Loaded LibopusAudioRenderer.");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    protected AudioProcessor[] buildAudioProcessors() {
        // Each call creates a new processor and stores it, so the getter returns the most recently
        // built one, and null before any has been built.
        channelMixingAudioProcessor = new ChannelMixingAudioProcessor();
        return new AudioProcessor[]{channelMixingAudioProcessor};
    }

    public ChannelMixingAudioProcessor getChannelMixingAudioProcessor() {
        return channelMixingAudioProcessor;
    }

}
