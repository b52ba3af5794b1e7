// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each track group to the renderer that supports it best (the first one on a tie), then
 * selects for each renderer the override set for it, or else its first handled track. A change of
 * the overrides or of a disabled renderer makes the player select again.
 */
public class MappingTrackSelector {
    /** Which track groups each renderer got, and how well it supports each of their tracks. */
    public static final class MappedTrackInfo {
        /** The number of renderers. */
        public final int length;
        private final TrackGroupArray[] mTrackGroups;
        private final int[][][] mFormatSupport;

        MappedTrackInfo(TrackGroupArray[] trackGroups, int[][][] formatSupport) {
            mTrackGroups = trackGroups;
            mFormatSupport = formatSupport;
            length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return mTrackGroups[rendererIndex];
        }

        /** One of the RendererCapabilities.FORMAT_* values. */
        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return mFormatSupport[rendererIndex][groupIndex][trackIndex];
        }
    }

    /** The tracks of one group that a renderer must play, whatever the selector would choose. */
    public static final class SelectionOverride {
        final TrackSelection.Factory mFactory;
        final int mGroupIndex;
        final int[] mTracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            mFactory = factory;
            mGroupIndex = groupIndex;
            mTracks = tracks;
        }
    }

    private final TrackSelection.Factory mTrackSelectionFactory;
    private final SparseArray<SelectionOverride> mOverrides = new SparseArray<>();
    private final SparseBooleanArray mRendererDisabled = new SparseBooleanArray();
    private MappedTrackInfo mMappedTrackInfo;
    private Runnable mInvalidationListener;

    public MappingTrackSelector(TrackSelection.Factory trackSelectionFactory) {
        mTrackSelectionFactory = trackSelectionFactory;
    }

    /** Called by the player, with what to run when the selection must be made again. */
    public void init(Runnable invalidationListener) {
        mInvalidationListener = invalidationListener;
    }

    public TrackSelectionArray selectTracks(Renderer[] renderers, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> mapped = new ArrayList<>();
        for (int r = 0; r < renderers.length; r++) mapped.add(new ArrayList<>());
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            int bestRenderer = -1;
            int bestSupport = RendererCapabilities.FORMAT_UNSUPPORTED_TYPE;
            for (int r = 0; r < renderers.length; r++) {
                for (int t = 0; t < group.length; t++) {
                    int support = renderers[r].supportsFormat(group.getFormat(t));
                    if (support > bestSupport) {
                        bestRenderer = r;
                        bestSupport = support;
                    }
                }
            }
            if (bestRenderer >= 0) mapped.get(bestRenderer).add(group);
        }

        TrackGroupArray[] rendererGroups = new TrackGroupArray[renderers.length];
        int[][][] support = new int[renderers.length][][];
        TrackSelection[] selections = new TrackSelection[renderers.length];
        for (int r = 0; r < renderers.length; r++) {
            rendererGroups[r] = new TrackGroupArray(mapped.get(r).toArray(new TrackGroup[0]));
            support[r] = new int[rendererGroups[r].length][];
            for (int g = 0; g < rendererGroups[r].length; g++) {
                TrackGroup group = rendererGroups[r].get(g);
                support[r][g] = new int[group.length];
                for (int t = 0; t < group.length; t++) {
                    support[r][g][t] = renderers[r].supportsFormat(group.getFormat(t));
                    if (selections[r] == null && support[r][g][t] == RendererCapabilities.FORMAT_HANDLED) {
                        selections[r] = mTrackSelectionFactory.createTrackSelection(group, t);
                    }
                }
            }
            SelectionOverride override = mOverrides.get(r);
            if (override != null && override.mGroupIndex < rendererGroups[r].length) {
                selections[r] = override.mFactory.createTrackSelection(rendererGroups[r].get(override.mGroupIndex), override.mTracks);
            }
            if (mRendererDisabled.get(r)) selections[r] = null;
        }
        mMappedTrackInfo = new MappedTrackInfo(rendererGroups, support);
        return new TrackSelectionArray(selections);
    }

    /** The mapping of the last selection, or null before the player has selected. */
    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return mMappedTrackInfo;
    }

    public boolean getRendererDisabled(int rendererIndex) {
        return mRendererDisabled.get(rendererIndex);
    }

    public void setRendererDisabled(int rendererIndex, boolean disabled) {
        mRendererDisabled.put(rendererIndex, disabled);
        invalidate();
    }

    /** Sets the override of a renderer for its current track groups. */
    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        mOverrides.put(rendererIndex, override);
        invalidate();
    }

    private void invalidate() {
        if (mInvalidationListener != null) mInvalidationListener.run();
    }
}
