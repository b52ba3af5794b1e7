// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;

/**
 * Builds a player's renderers: the platform video renderer, then the audio renderers. Subclasses
 * add audio renderers and choose the audio processors.
 */
public class DefaultRenderersFactory {
    private final Context mContext;
    private final DrmSessionManager<FrameworkMediaCrypto> mDrmSessionManager;
    private final int mExtensionRendererMode;

    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            int extensionRendererMode, long allowedVideoJoiningTimeMs) {
        mContext = context;
        mDrmSessionManager = drmSessionManager;
        mExtensionRendererMode = extensionRendererMode;
    }

    public Renderer[] createRenderers(Handler eventHandler) {
        ArrayList<Renderer> out = new ArrayList<>();
        out.add(new PlatformRenderer(C.TRACK_TYPE_VIDEO, "video/"));
        buildAudioRenderers(mContext, mDrmSessionManager, buildAudioProcessors(), eventHandler, null,
                mExtensionRendererMode, out);
        return out.toArray(new Renderer[0]);
    }

    /** Adds the platform audio renderer, which plays PCM and AAC. */
    protected void buildAudioRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            AudioProcessor[] audioProcessors, Handler eventHandler, AudioRendererEventListener eventListener,
            int extensionRendererMode, ArrayList<Renderer> out) {
        out.add(new PlatformRenderer(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_RAW, MimeTypes.AUDIO_AAC));
    }

    protected AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }

    /** A renderer of the platform codecs, handling the formats whose MIME type starts with a given prefix. */
    private static final class PlatformRenderer implements Renderer {
        private final int mTrackType;
        private final String[] mMimeTypePrefixes;

        PlatformRenderer(int trackType, String... mimeTypePrefixes) {
            mTrackType = trackType;
            mMimeTypePrefixes = mimeTypePrefixes;
        }

        @Override
        public int getTrackType() {
            return mTrackType;
        }

        @Override
        public int supportsFormat(Format format) {
            for (String prefix : mMimeTypePrefixes) {
                if (format.sampleMimeType != null && format.sampleMimeType.startsWith(prefix)) return FORMAT_HANDLED;
            }
            return FORMAT_UNSUPPORTED_TYPE;
        }
    }
}
