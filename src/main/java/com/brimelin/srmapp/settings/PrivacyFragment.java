/*
 * Shows the app privacy screen. newInstance builds the fragment with an empty argument bundle, and
 * onCreate sets a slide-in transition from the right. onCreateView inflates the privacy layout
 * into the inherited mRootView and looks up the privacy text view.
 */
package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;

public class PrivacyFragment extends BaseFragmentSettings {
    private TextView mViewAppPrivacy;

    public static PrivacyFragment newInstance() {
        Bundle args = new Bundle();

        PrivacyFragment fragment = new PrivacyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView must be assigned first, because the findViewById lookup below runs on it.
        mRootView = inflater.inflate(R.layout.fragment_privacy, container, false);

        mViewAppPrivacy = mRootView.findViewById(R.id.text_app_privacy);
        return mRootView;
    }
}
