package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AboutFragment extends BaseFragmentSettings {

	private ShowAdvancedSettingsListener mListener;

	private TextView mViewAppVersion;
	private TextView mViewAppDescription;
	private TextView mViewAppCopyright;

	/**
	 * Counts taps on the root view; it is never reset while this instance lives.
	 */
	private int mNumClicked = 0;

	private static final int NUM_CLICKS_ADVANCED_SETTINGS = 7;

	public AboutFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_about, container, false);
		// Must run after inflation, because the click listener is attached to mRootView.
		setAdvancedSettingsListener();

		mViewAppVersion = (TextView) mRootView.findViewById(R.id.text_app_version);
		mViewAppDescription = (TextView) mRootView.findViewById(R.id.text_app_description);
		mViewAppCopyright = (TextView) mRootView.findViewById(R.id.text_app_copyright);

		mViewAppVersion.setText(getString(R.string.app_version, "1.8.1"));

		// Locale.US keeps the year in ASCII digits whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
		Date now = Calendar.getInstance().getTime();
		// The year is read each time the view is created, so it follows the device clock.
		mViewAppCopyright.setText(getString(R.string.app_copyright, sdf.format(now)));

		return mRootView;
	}

	/**
	 * Tapping the about page NUM_CLICKS_ADVANCED_SETTINGS times shows the advanced settings.
	 */
	private void setAdvancedSettingsListener() {
		mRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The equality check fires only on exactly the seventh tap; taps eight, nine and
				// later only raise the count.
				if (++mNumClicked == NUM_CLICKS_ADVANCED_SETTINGS) {
					PrefUtils.setShowAdvancedSettings(getActivity(), true);
					// The preference is saved even when no listener is set, so the setting
					// persists regardless.
					if (mListener != null)
						mListener.onShowAdvancedSettings();
				}
			}
		});
	}

	public void setShowAdvancedSettingsListener(ShowAdvancedSettingsListener listener) {
		mListener = listener;
	}

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public interface ShowAdvancedSettingsListener {
		void onShowAdvancedSettings();
	}
}
