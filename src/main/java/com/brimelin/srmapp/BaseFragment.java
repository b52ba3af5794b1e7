/*
 * A base for fragments that fetches resources, display metrics and the database and test
 * singletons when it is created. Window requests such as the status bar, nav bar, screen-on,
 * orientation and slide transitions are passed to the host activity only when it is a
 * BaseActivity, and are otherwise dropped. On each resume after creation, the status bar is shown
 * or hidden through MainActivity based on mustShowStatusBar. The remaining hooks return defaults
 * that subclasses override.
 */
package com.brimelin.srmapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.test.TestController;
import com.brimelin.srmapp.utils.DeviceUtils;

public abstract class BaseFragment extends Fragment {
	/**
	 * This handler is bound to the main looper, so work posted on it runs on the UI thread.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());
	public static final long ANIM_DURATION = 250;
	
	protected DatabaseManager mDbManager;
	protected TestController mTestController;
	
	protected Bundle mExtraArgs;
	
	protected Resources mRes;
	protected DisplayMetrics mMetrics;

	protected boolean mIsCreated = false;
	protected boolean mIsVisible = false;
	
	protected View mRootView;
	
	//region Lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mRes = getResources();
		mMetrics = mRes.getDisplayMetrics();
		
		// Both singletons are fetched again in setUserVisibleHint, so the fields get set whichever
		// of the two callbacks runs first.
		mDbManager = DatabaseManager.getInstance(getActivity());
		mTestController = TestController.getInstance(getActivity());
		
		mIsCreated = true;
	}
	
	@Override
	public void onResume() {
		// The status bar is updated only after onCreate has run, but super.onResume is still
		// called, because Android requires it.
		if (!mIsCreated) {
			super.onResume();
			return;
		}
		
		super.onResume();
		
		updateStatusBarVisibility();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cleared here so that a resume without a fresh onCreate skips the status bar update.
		mIsCreated = false;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mDbManager = DatabaseManager.getInstance(getActivity());
		mTestController = TestController.getInstance(getActivity());
		
		// Records the latest visibility hint, which can change many times while the fragment stays
		// created.
		mIsVisible = isVisibleToUser;
	}
	
	//endregion
	
	//region Status Bar
	
	public boolean mustShowStatusBar() {
		return true;
	}
	
	protected void updateStatusBarVisibility() {
		// If this one is added to the MainActivity, then just ask it to update the StatusBar visibility.
		MainActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.showStatusBar(mustShowStatusBar());
		}
	}
	
	/**
	 * Unlike updateStatusBarVisibility, this works with any BaseActivity host, not only
	 * MainActivity.
	 */
	public void showStatusBar(boolean show) {
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.showStatusBar(show);
		}
	}
	
	//endregion
	
	//region NavBar
	
	public void showNavBar(boolean show) {
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.showNavBar(show);
		}
	}
	
	public void setNavBarColor(int color) {
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.setNavBarColor(color);
		}
	}
	
	//endregion
	
	//region Screen
	
	public void keepScreenOn(boolean keepOn) {
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.keepScreenOn(keepOn);
		}
	}
	
	//endregion
	
	//region Orientation
	
	public void setRequestedOrientation(DeviceUtils.DeviceOrientation orientation) {
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.setRequestedOrientation(orientation);
		}
	}
	
	public DeviceUtils.DeviceOrientation getDesiredOrientation(Context context) {
		return DeviceUtils.getDesiredOrientation(context);
	}
	
	//endregion
	
	//region Loading
	
	public boolean waitForAnimations(MainScreenType screen, MainActivity.OnWaitForAnimationListener listener) {
		// By default no animation is waited for, so false is returned and the listener is not
		// called.
		return false;
	}
	
	//endregion
	
	//region Activity callbacks
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false tells the caller that the key event was not handled here.
		return false;
	}
	
	public boolean canGoBack() {
		return true;
	}
	
	//endregion
	
	//region Utils
	
	public BaseActivity getBaseActivity() {
		// Returns null when the fragment is detached or hosted elsewhere, which is why every
		// forwarding method checks for null.
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			return (BaseActivity) activity;
		}
		return null;
	}
	
	public MainActivity getMainActivity() {
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			return (MainActivity) activity;
		}
		return null;
	}
	
	public void setExtraArgs(Bundle extraArgs) {
		mExtraArgs = extraArgs;
	}
	
	public void setSlideInTransition(BaseActivity.SlideTransition transition) {
		BaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.setSlideInTransition(transition);
		}
	}
	
	protected void applyWindowInsets(View view) {
		applyWindowInsets(view, 0, 0);
	}
	
	protected void applyWindowInsets(View view, final int leftMarginExtra, final int rightMarginExtra) {
		if (view == null) {
			return;
		}
		
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
				// The cast requires the view's parent to be a RelativeLayout; otherwise a
				// ClassCastException is thrown.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// Margins are recomputed from the extras on each dispatch rather than added, so
				// repeats do not grow them: a left inset of 48 plus an extra of 16 gives 64 every
				// time.
				lp.leftMargin = leftMarginExtra + windowInsets.getSystemWindowInsetLeft();
				lp.rightMargin = rightMarginExtra + windowInsets.getSystemWindowInsetRight();
				
				view.setLayoutParams(lp);
				// Setting a listener replaces the view's own inset handling, so it is called here
				// to keep that default behaviour.
				view.onApplyWindowInsets(windowInsets);
				
				return windowInsets;
			}
		});
	}
	
	//endregion
}
