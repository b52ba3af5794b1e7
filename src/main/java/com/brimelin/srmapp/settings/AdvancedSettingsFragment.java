/*
 * Lets the user edit internal preferences: the legacy-camera flag, an RSSI threshold, and an audio
 * offset in milliseconds for each of the back and front cameras. Every text field commits only
 * when it loses focus. The Done key and closing the keyboard both clear focus, so every way of
 * finishing an edit goes through the same check. That check saves a valid number or puts back the
 * stored value. The fields are filled from preferences when the view is created, and updateContent
 * does nothing here.
 */
package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.utils.InputUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.view.CustomEditText;
import com.brimelin.srmapp.view.TextViewSetting;

/**
 * Allows the user to change advanced settings/values the app uses internally. Use with caution.
 */
public class AdvancedSettingsFragment extends BaseFragmentSettings {

	private LinearLayout mLayoutLegacyCameraEnabled;
	/**
	 * This marker's visibility serves as the on/off state of the legacy-camera toggle.
	 */
	private RelativeLayout mLayoutLegacyCameraEnabledSelected;

	private TextViewSetting mViewCalibrate;

	private CustomEditText mViewRssiValue;

	private CustomEditText mViewAudioOffsetBackCam;
	private CustomEditText mViewAudioOffsetFrontCam;

	public AdvancedSettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_advanced_settings, container, false);

		initLegacyCamera();
		initRssiValue();

		mViewAudioOffsetBackCam = (CustomEditText) mRootView.findViewById(R.id.text_audio_offset_value_back_cam);
		initAudioOffset(CameraType.BACK_CAMERA, mViewAudioOffsetBackCam);

		mViewAudioOffsetFrontCam = (CustomEditText) mRootView.findViewById(R.id.text_audio_offset_value_front_cam);
		initAudioOffset(CameraType.FRONT_CAMERA, mViewAudioOffsetFrontCam);

		return mRootView;
	}

	private void initLegacyCamera() {
		mLayoutLegacyCameraEnabled = (LinearLayout) mRootView.findViewById(R.id.layout_legacy_camera);
		mLayoutLegacyCameraEnabledSelected = (RelativeLayout) mRootView
				.findViewById(R.id.layout_legacy_camera_selected);
		mLayoutLegacyCameraEnabled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current state is read from the marker's visibility, and the view and
				// preference are flipped together, so they stay in step.
				if (mLayoutLegacyCameraEnabledSelected.getVisibility() == View.VISIBLE) {
					mLayoutLegacyCameraEnabledSelected.setVisibility(View.GONE);
					PrefUtils.setUseLegacyCamera(getActivity(), false);
				} else {
					mLayoutLegacyCameraEnabledSelected.setVisibility(View.VISIBLE);
					PrefUtils.setUseLegacyCamera(getActivity(), true);
				}
			}
		});

		// With no stored value, the legacy camera counts as on.
		boolean useLegacyCamera = PrefUtils.getUseLegacyCamera(getActivity(), true);
		if (useLegacyCamera) {
			mLayoutLegacyCameraEnabledSelected.setVisibility(View.VISIBLE);
		} else {
			mLayoutLegacyCameraEnabledSelected.setVisibility(View.GONE);
		}
	}

	private void initRssiValue() {
		mViewRssiValue = (CustomEditText) mRootView.findViewById(R.id.text_rssi_threshold_value);
		mViewRssiValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Validation runs only when focus is lost, never on each keystroke.
				if (!hasFocus) {
					boolean isValid = false;
					String newValueStr = mViewRssiValue.getText().toString();
					try {
						int newValue = Integer.parseInt(newValueStr);
						// Zero and positive values are saved; for example "-5" is rejected, and so
						// are "" and "abc", which fail to parse.
						if (newValue >= 0) {
							PrefUtils.setRssiThreshold(getActivity(), newValue);
							isValid = true;
						}
					} catch (NumberFormatException e) {
						// Handle it and don't save the new value after we reset the UI value
					}

					// A rejected entry is replaced by the stored threshold, so the field never
					// shows an unsaved value.
					if (!isValid) {
						// Reset to old value
						mViewRssiValue.setText(String.valueOf(PrefUtils.getRssiThreshold(getActivity())));
					}
				}
			}
		});
		mViewRssiValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Clearing focus triggers the focus listener above, which validates and saves
					// the value.
					mViewRssiValue.clearFocus();
					InputUtils.hideSoftKeyboard(getActivity());
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		// Closing the keyboard, for example with back, still clears focus, so the edit is checked
		// and committed.
		mViewRssiValue.setOnKeyboardCloseListener(new CustomEditText.OnKeyboardClose() {
			@Override
			public void onKeyboardClose() {
				mViewRssiValue.clearFocus();
			}
		});
		mViewRssiValue.setText(String.valueOf(PrefUtils.getRssiThreshold(getActivity())));
	}

	/**
	 * Shared by both camera fields; cameraType selects which preference is read and written.
	 */
	private void initAudioOffset(final CameraType cameraType, final CustomEditText textView) {
		textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					boolean isValid = false;
					String newValueStr = textView.getText().toString();
					try {
						int newValue = Integer.parseInt(newValueStr);
						// Accepts -499 through 499; for example 500 or -500 is rejected and the
						// field is reset.
						if (Math.abs(newValue) < 500) {
							PrefUtils.setAudioOffsetInMs(getActivity(), cameraType, newValue);
							isValid = true;
						}
					} catch (NumberFormatException e) {
						// Handle it and don't save the new value after we reset the UI value
					}

					if (!isValid) {
						// Reset to old value
						int currentOffset = PrefUtils.getAudioOffsetInMs(getActivity(), cameraType, 0);
						textView.setText(String.valueOf(currentOffset));
					}
				}
			}
		});
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					textView.clearFocus();
					InputUtils.hideSoftKeyboard(getActivity());
				}
				return false;
			}
		});
		textView.setOnKeyboardCloseListener(new CustomEditText.OnKeyboardClose() {
			@Override
			public void onKeyboardClose() {
				textView.clearFocus();
			}
		});
		textView.setText(String.valueOf(PrefUtils.getAudioOffsetInMs(getActivity(), cameraType, 0)));
	}

	public static AdvancedSettingsFragment newInstance() {
		AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	/**
	 * Empty override of the hook the base class calls in onResume, so nothing here is refreshed on
	 * resume.
	 */
	@Override
	public void updateContent() {

	}
}
