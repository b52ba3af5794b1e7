/*
 * Hosts all settings screens in one activity: a main fragment, plus a right-hand pane on layouts
 * where split screen is used. Screen types come from intent extras, and saved state overrides
 * them. showFragment routes each type to the main container or the split pane, then updates titles
 * and slide-out transitions. BLE property callbacks run a firmware check on version properties and
 * refresh both panes on generic properties, which also starts a once-per-second device-name poll.
 * Deeper screens open as new instances of this activity, and onPause disconnects BLE only when the
 * top settings screen is left without opening one.
 */
package com.brimelin.srmapp.settings;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseActivityBle;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleRequestResult;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.firmware.FirmwareFragment;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends BaseActivityBle
{
	/**
	 * Bound to the main looper, so anything posted to it runs on the UI thread.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Both keys serve as intent extra names and as saved-state bundle keys.
	 */
	public static final String ARG_SCREEN_TYPE = "screen_type";
	public static final String ARG_SCREEN_TYPE_SPLIT = "screen_type_split";

	/**
	 * mFragment fills R.id.container and mFragmentSplit the right pane; both stay null until
	 * showFragment assigns them.
	 */
	private BaseFragmentSettings mFragment;
	private BaseFragmentSettings mFragmentSplit;

	protected ViewGroup mLayoutSplitScreenRight;

	protected ArrayList<Toolbar> mToolbars = null;

	protected Toolbar mMainToolbar;
	protected TextView mViewActivityTitle;
	protected TextView mViewSplitScreenTitle;

	private BleManager mBleManager;
	/**
	 * Kept as SETTINGS when the intent carries no screen type.
	 */
	private SettingsScreenType mScreenType = SettingsScreenType.SETTINGS;
	private SettingsScreenType mScreenTypeSplit = null;

	/**
	 * Set by openFragment just before a child screen is launched and cleared in onResume; while
	 * non-null it stops onPause from disconnecting BLE.
	 */
	private SettingsScreenType mScreenTypeToOpen = null;

	/**
	 * Null means no polling is active; start and stop test for null, so at most one timer exists
	 * at a time.
	 */
	private Timer mCheckConnectionTimer = null;

	private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter()
	{
		@Override
		public void onBleGetPropertiesSuccess(BlePropertyListType type)
		{
			// The firmware check is skipped while either pane already shows the FIRMWARE_UPDATE
			// screen.
			if (type == BlePropertyListType.VERSION_PROPERTIES)
			{
				if (mScreenType != SettingsScreenType.FIRMWARE_UPDATE && mScreenTypeSplit != SettingsScreenType.FIRMWARE_UPDATE)
				{
					SrmDevice activeDevice = mSRMManager.getActiveDevice();
					// A true result requests state and properties right away; false disconnects
					// and blocks reconnecting until a listener callback resets
					// mIsAllowedToConnect. Cancelling a minor update only re-requests state, while
					// cancelling a major or app update disconnects, restarts scanning and allows
					// connecting again.
					if (FirmwareUtils.checkFirmwareVersion(SettingsActivity.this, activeDevice, new FirmwareUtils.FirmwareListener()
					{

						@Override
						public void onMajorVersionCancelled()
						{
							mSRMManager.bleDisconnect();
							mSRMManager.bleRestartScanning();
							mIsAllowedToConnect = true;
						}

						@Override
						public void onMinorVersionCancelled()
						{
							mSRMManager.requestStateAndProperties();
						}

						@Override
						public void onAppUpdateCancelled()
						{
							mSRMManager.bleDisconnect();
							mSRMManager.bleRestartScanning();
							mIsAllowedToConnect = true;
						}
					}))
					{
						mSRMManager.requestStateAndProperties();
					}
					else
					{
						mSRMManager.bleDisconnect();
						mIsAllowedToConnect = false;
					}
				}
			}
			else if (type == BlePropertyListType.GENERIC_PROPERTIES)
			{
				// Generic properties mean the device answered, so both panes refresh and
				// device-name polling begins.
				if (mFragment != null)
				{
					mFragment.updateContent();
				}

				if (mFragmentSplit != null)
				{
					mFragmentSplit.updateContent();
				}
				startCheckConnectionTimer();
			}
		}

		@Override
		public void onBleGetPropertyFailed(BleConfig.BleCommandType type)
		{
			// GET_DEVICE_NAME is the command the poll sends, so its failure ends polling and
			// refreshes both panes.
			if (type == BleConfig.BleCommandType.GET_DEVICE_NAME)
			{
				stopCheckConnectionTimer();
				if (mFragment != null)
				{
					mFragment.updateContent();
				}

				if (mFragmentSplit != null)
				{
					mFragmentSplit.updateContent();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// Result stays canceled unless something sets it later.
		setResult(RESULT_CANCELED);

		mBleManager = BleManager.getInstance(this);

		setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));

		mToolbars = new ArrayList<>();

		mMainToolbar = (Toolbar) findViewById(R.id.toolbar);
		// The title is left empty because text_activity_title shows the screen title instead.
		mMainToolbar.setTitle("");

		// Set actionbar
		mToolbars.add(mMainToolbar);
		setActionBar(mMainToolbar);
		showBackButton(true);

		Toolbar toolbarSplitRight = (Toolbar) findViewById(R.id.toolbar_split_right);
		mToolbars.add(toolbarSplitRight);

		// Set content
		mViewActivityTitle = (TextView) findViewById(R.id.text_activity_title);
		mLayoutSplitScreenRight = (ViewGroup) findViewById(R.id.layout_split_right);
		mViewSplitScreenTitle = (TextView) findViewById(R.id.text_split_right_title);

		// Get arguments
		Intent intent = getIntent();
		if (intent != null)
		{
			SettingsScreenType screenType = (SettingsScreenType) intent.getSerializableExtra(ARG_SCREEN_TYPE);
			if (screenType != null)
			{
				mScreenType = screenType;
			}

			SettingsScreenType screenTypeSplit = (SettingsScreenType) intent.getSerializableExtra(ARG_SCREEN_TYPE_SPLIT);
			if (screenTypeSplit != null)
			{
				mScreenTypeSplit = screenTypeSplit;
			}
		}

		// Get saved instance state
		if (savedInstanceState != null)
		{
			// Saved state replaces the intent values, so recreation restores the screens
			// showFragment last recorded, including a split pane the user picked.
			mScreenType = (SettingsScreenType) savedInstanceState.getSerializable(ARG_SCREEN_TYPE);
			mScreenTypeSplit = (SettingsScreenType) savedInstanceState.getSerializable(ARG_SCREEN_TYPE_SPLIT);
		}

		// Show settings fragment
		showFragment(mScreenType);

		// Show split screen
		if (mScreenType == SettingsScreenType.SETTINGS && DeviceUtils.useSplitScreenForSettings(this))
		{
			if (mScreenTypeSplit != null)
			{
				showFragment(mScreenTypeSplit);
			}
			else
			{
				showFragment(SettingsScreenType.ABOUT);
			}
		}

		// Make sure the correct title is shown
		updateToolbar(mScreenType);
		// updateToolbar ignores null, so with no split type only the main call has any effect.
		updateToolbar(mScreenTypeSplit);
	}

	@Override
	public void onBleConnectionStateChanged(BleConnectionState state, int error)
	{
		// Both panes refresh on every state change. On DISCONNECTED the poll stops, then a
		// disconnect and scan restart let the device be found again.
		if (mFragment != null)
		{
			mFragment.updateContent();
		}

		if (mFragmentSplit != null)
		{
			mFragmentSplit.updateContent();
		}

		//Settings Activity specific
		if (state == BleConnectionState.DISCONNECTED)
		{
			stopCheckConnectionTimer();
			mSRMManager.bleDisconnect();
			mSRMManager.bleRestartScanning();
		}
	}

	/**
	 * The first request runs after 1000 ms and then every 1000 ms on the Timer's background
	 * thread. The first FAILED request blocks scanning for 20 seconds and stops the timer from
	 * inside its own task.
	 */
	private void startCheckConnectionTimer()
	{
		if (mCheckConnectionTimer == null)
		{
			mCheckConnectionTimer = new Timer();
			mCheckConnectionTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (mBleManager.requestDeviceName() == BleRequestResult.FAILED)
					{
						BleScanner.getInstance(SettingsActivity.this).doPreventScanningFor20Sec();
						stopCheckConnectionTimer();
					}
				}
			}, 1000, 1000);
		}
	}

	private void stopCheckConnectionTimer()
	{
		if (mCheckConnectionTimer != null)
		{
			mCheckConnectionTimer.cancel();
			// Nulling the field lets the next start build a new Timer, because a cancelled
			// java.util.Timer cannot schedule again.
			mCheckConnectionTimer = null;
		}
	}

	public void showFragment(SettingsScreenType screenType)
	{
		// A null type makes createFragment return null, so nothing is committed, but the toolbar
		// update still runs.
		showFragment(screenType, createFragment(screenType));
	}

	public void openFragment(SettingsScreenType screenType)
	{
		// Recorded before startActivity so that this activity's onPause, which runs next, knows a
		// child screen is opening.
		mScreenTypeToOpen = screenType;

		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(ARG_SCREEN_TYPE, screenType);
		startActivity(intent);

		setSlideInTransition(SlideTransition.SLIDE_RIGHT);
	}

	/**
	 * The DEVICE_NAME, VIDEO_QUALITY, MULTI_USER and ABOUT fragments get listeners that refresh
	 * mFragment as it stands when the callback fires. On split layouts, that lets the settings
	 * list beside them show the change.
	 */
	private BaseFragmentSettings createFragment(SettingsScreenType screenType)
	{
		if (screenType != null)
		{
			switch (screenType)
			{
				case SETTINGS:
					return SettingsFragment.newInstance();
				case DEVICE_NAME:
					DeviceNameFragment deviceNameFragment = DeviceNameFragment.newInstance();
					deviceNameFragment.setDeviceNameChangeListener(new DeviceNameFragment.DeviceNameChangeListener()
					{
						@Override
						public void onNameChanged(String name)
						{
							mFragment.updateContent();
						}
					});
					return deviceNameFragment;
				case FIRMWARE_UPDATE:
					return FirmwareFragment.newInstance();
				case VIDEO_QUALITY:
					VideoQualityFragment videoQualityFragment = VideoQualityFragment.newInstance();
					videoQualityFragment.setVideoQualityChangeListener(new VideoQualityFragment.VideoQualityChangeListener()
					{
						@Override
						public void onVideoQualityChanged(VideoQualityType videoQuality)
						{
							mFragment.updateContent();
						}
					});
					return videoQualityFragment;
				case MULTI_USER:
					MultiUserFragment multiUserFragment = MultiUserFragment.newInstance();
					multiUserFragment.setMultiUserChangeListener(new MultiUserFragment.MultiUserChangeListener()
					{
						@Override
						public void onMultiUserChanged(boolean active)
						{
							mFragment.updateContent();
						}
					});
					return multiUserFragment;
				case ADVANCED:
					return AdvancedSettingsFragment.newInstance();
				case ABOUT:
					AboutFragment aboutFragment = AboutFragment.newInstance();
					aboutFragment.setShowAdvancedSettingsListener(new AboutFragment.ShowAdvancedSettingsListener()
					{
						@Override
						public void onShowAdvancedSettings()
						{
							mFragment.updateContent();
						}
					});
					return aboutFragment;
				case LICENSE:
					return LicenseFragment.newInstance();
				case PRIVACY:
					return PrivacyFragment.newInstance();
				case TEST_FRAMEWORK:
					return TestFrameworkFragment.newInstance();
				default:
					break;
			}
		}

		return null;
	}

	public void showFragment(SettingsScreenType screenType, BaseFragmentSettings fragment)
	{
		if (screenType != null && fragment != null)
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

			// Any type other than SETTINGS goes to the right pane when split screen is used. For
			// example, ABOUT on a split layout fills container_split_right and marks ABOUT
			// selected in the list; without split it replaces the main container and hides the
			// right pane.
			if (screenType != SettingsScreenType.SETTINGS && DeviceUtils.useSplitScreenForSettings(this))
			{
				mScreenTypeSplit = screenType;
				mFragmentSplit = fragment;

				mLayoutSplitScreenRight.setVisibility(View.VISIBLE);
				fragmentTransaction.replace(R.id.container_split_right, fragment);

				if (mFragment instanceof SettingsFragment)
				{
					((SettingsFragment)mFragment).setSettingSelected(mScreenTypeSplit);
				}
			}
			else
			{
				mScreenType = screenType;
				mFragment = fragment;

				mLayoutSplitScreenRight.setVisibility(View.GONE);
				fragmentTransaction.replace(R.id.container, fragment);
			}

			// commit only schedules the replace, which the fragment manager then runs on the main
			// thread.
			fragmentTransaction.commit();
		}

		updateToolbar(screenType);
	}

	/**
	 * Derives the title and slide-out transition for a screen type. SETTINGS keeps SLIDE_BOTTOM
	 * and shows a cross, while every detail screen slides right. A type shown in the split pane
	 * writes its title to the right-pane label and goes back to SLIDE_BOTTOM. For example, ABOUT
	 * without split sets about_this_app on the activity title with SLIDE_RIGHT.
	 */
	private void updateToolbar(SettingsScreenType screenType)
	{
		if (screenType != null)
		{
			SlideTransition transition = SlideTransition.SLIDE_BOTTOM;
			// Zero means no title was matched, and both setText calls are guarded against it.
			int titleResId = 0;
			switch (screenType)
			{
				case SETTINGS:
					showBackAsCross();

					titleResId = R.string.settings;
					break;
				case DEVICE_NAME:
					transition = SlideTransition.SLIDE_RIGHT;

					titleResId = R.string.device_name;
					break;
				case FIRMWARE_UPDATE:
					transition = SlideTransition.SLIDE_RIGHT;

					titleResId = R.string.firmware_update;
					break;
				case VIDEO_QUALITY:
					transition = SlideTransition.SLIDE_RIGHT;

					titleResId = R.string.video_quality;
					break;
				case MULTI_USER:
					transition = SlideTransition.SLIDE_RIGHT;

					titleResId = R.string.multi_use;
					break;
				case ADVANCED:
					transition = SlideTransition.SLIDE_RIGHT;

					titleResId = R.string.advanced_settings;
					break;
				case ABOUT:
					transition = SlideTransition.SLIDE_RIGHT;

					titleResId = R.string.about_this_app;
					break;
				case LICENSE:
					transition = SlideTransition.SLIDE_RIGHT;
					titleResId = R.string.license;
					break;
				case PRIVACY:
					transition = SlideTransition.SLIDE_RIGHT;
					titleResId = R.string.disclaimer_item_text;
					break;
				case TEST_FRAMEWORK:
					transition = SlideTransition.SLIDE_RIGHT;
					titleResId = R.string.test_framework;
					break;
				default:
					break;
			}

			if (screenType != SettingsScreenType.SETTINGS && DeviceUtils.useSplitScreenForSettings(this))
			{
				if (titleResId != 0)
				{
					mViewSplitScreenTitle.setText(titleResId);
				}

				transition = SlideTransition.SLIDE_BOTTOM;
				setSlideOutTransition(transition);
			}
			else
			{
				if (titleResId != 0)
				{
					mViewActivityTitle.setText(titleResId);
				}

				setSlideOutTransition(transition);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Both keys are always written, so a null split type is restored as null.
		if (outState != null)
		{
			outState.putSerializable(ARG_SCREEN_TYPE, mScreenType);
			outState.putSerializable(ARG_SCREEN_TYPE_SPLIT, mScreenTypeSplit);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Analytics.getInstance().sendScreen(this, "Settings");

		// The listener is registered only while resumed and is removed again in onPause.
		mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);

		// Returning here means any child screen that was opened has closed.
		mScreenTypeToOpen = null;

		// If BLE is already connected, polling resumes now; otherwise the generic-properties
		// callback starts it.
		if (mBleManager.getBleState() == BleConnectionState.CONNECTED)
		{
			startCheckConnectionTimer();
		}
	}

	@Override
	protected void onPause()
	{
		// Only the top-level settings screen disconnects, and only when it did not just launch a
		// child screen; activities showing a detail screen keep the connection.
		if (mScreenType == SettingsScreenType.SETTINGS && mScreenTypeToOpen == null)
		{
			mSRMManager.bleDisconnect();
		}

		super.onPause();

		mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
		stopCheckConnectionTimer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Only the main fragment can veto going back through canGoBack; the split-pane fragment is
		// not asked.
		boolean backAllowed = (mFragment == null) || mFragment.canGoBack();
		if (backAllowed)
		{
			super.onBackPressed();
		}
	}

	public enum SettingsScreenType
	{
		SETTINGS, DEVICE_NAME, FIRMWARE_UPDATE, VIDEO_QUALITY, MULTI_USER, ADVANCED, ABOUT, LICENSE, PRIVACY, TEST_FRAMEWORK;
	}

	/**
	 * Null when no split pane has been shown or requested.
	 */
	public SettingsScreenType getScreenTypeSplit()
	{
		return mScreenTypeSplit;
	}
}
