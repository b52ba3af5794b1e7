/*
 * Shows the video qualities the camera supports and stores the chosen one in preferences. onCreate
 * takes the slide-in transition from the arguments, else from saved state, else uses SLIDE_RIGHT,
 * and onSaveInstanceState writes it back. onCreateView builds one row per supported quality and
 * marks the stored or default choice. Tapping a row moves the marker, saves the quality and
 * notifies the listener if one is set.
 */
package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.CameraUtils;
import com.brimelin.srmapp.utils.PrefUtils;

public class VideoQualityFragment extends BaseFragmentSettings {

    /**
     * Used as the key both in the arguments bundle and in the saved instance state.
     */
    public static final String ARG_SLIDE_TRANSITION = "slide_transition";

    private LinearLayout mLayoutQualities;
    private VideoQualityChangeListener mListener;
    /**
     * Marker of the row shown as selected. selectQuality hides it before showing another, keeping
     * a single visible marker.
     */
    private ViewGroup mSelectedQuality;

    private BaseActivity.SlideTransition mSlideTransition;

    public interface VideoQualityChangeListener {
        void onVideoQualityChanged(VideoQualityType quality);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Arguments take priority over saved state. With newInstance() the bundle is empty, so the
        // lookup gives null and the check below falls back to SLIDE_RIGHT.
        if (args != null) {
            mSlideTransition = (BaseActivity.SlideTransition) args.getSerializable(ARG_SLIDE_TRANSITION);
        } else if (savedInstanceState != null) {
            mSlideTransition = (BaseActivity.SlideTransition) savedInstanceState.getSerializable(ARG_SLIDE_TRANSITION);
        }

        if (mSlideTransition == null) {
            mSlideTransition = BaseActivity.SlideTransition.SLIDE_RIGHT;
        }
        setSlideInTransition(mSlideTransition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_video_quality, container, false);

        mLayoutQualities = (LinearLayout) mRootView.findViewById(R.id.layout_video_qualities);

        Size[] videoSizes = CameraUtils.getSupportedVideoSizes(getActivity());

        // When nothing is stored, the default for the supported sizes is chosen and saved
        // immediately.
        VideoQualityType selectedQuality = PrefUtils.getVideoQuality(getActivity());
        if (selectedQuality == null) {
            selectedQuality = CameraUtils.getDefaultQuality(videoSizes);
            PrefUtils.setVideoQuality(getActivity(), selectedQuality);
        }
        // If neither a stored nor a default quality exists, the list is left empty.
        if (selectedQuality == null)
            return mRootView;

        for (VideoQualityType quality : VideoQualityType.values()) {
            // Unsupported qualities get no row. A stored quality that is not in videoSizes
            // therefore has no visible marker.
            if (!CameraUtils.hasVideoQuality(videoSizes, quality)) {
                continue;
            }

            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.item_video_quality, mLayoutQualities, false);
            TextView text = (TextView) item.findViewById(R.id.text_video_quality);
            text.setText(quality.mName);

            final ViewGroup layoutSelected = (ViewGroup) item.findViewById(R.id.layout_video_quality_selected);
            // Selecting during the build rewrites the same preference but does not call the
            // listener.
            if (quality == selectedQuality) {
                selectQuality(quality, layoutSelected);
            }

            final VideoQualityType finalQuality = quality;
            item.setOnClickListener(view -> {
                selectQuality(finalQuality, layoutSelected);

                if (mListener != null) {
                    mListener.onVideoQualityChanged(finalQuality);
                }
            });

            mLayoutQualities.addView(item);
        }
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a recreation can restore the transition when no arguments are present.
        outState.putSerializable(ARG_SLIDE_TRANSITION, mSlideTransition);
        super.onSaveInstanceState(outState);
    }

    public void setVideoQualityChangeListener(VideoQualityChangeListener listener) {
        mListener = listener;
    }

    /**
     * Routes QUALITY_2160p to show4kLimitationsWarning instead of selecting it. Every other
     * quality goes straight to selectQuality.
     */
    private void trySelectQuality(VideoQualityType type, ViewGroup layoutSelected) {
        if (type == VideoQualityType.QUALITY_2160p) {
            show4kLimitationsWarning(type, layoutSelected);
        } else {
            selectQuality(type, layoutSelected);
        }
    }

    private void show4kLimitationsWarning(VideoQualityType type, ViewGroup layoutSelected) {
        // No warning is shown
    }

    private void selectQuality(VideoQualityType selected, ViewGroup layoutSelected) {
        if (mSelectedQuality != null) {
            mSelectedQuality.setVisibility(View.INVISIBLE);
        }

        layoutSelected.setVisibility(View.VISIBLE);
        mSelectedQuality = layoutSelected;

        PrefUtils.setVideoQuality(getActivity(), selected);
    }

    /**
     * NEW INSTANCE OF THIS FRAGMENT
     */
    public static VideoQualityFragment newInstance() {
        Bundle args = new Bundle();

        VideoQualityFragment fragment = new VideoQualityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing null makes onCreate fall back to SLIDE_RIGHT.
     */
    public static VideoQualityFragment newInstance(BaseActivity.SlideTransition slideTransition) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SLIDE_TRANSITION, slideTransition);

        VideoQualityFragment fragment = new VideoQualityFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
