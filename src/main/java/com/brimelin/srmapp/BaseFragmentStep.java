package com.brimelin.srmapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.srm.SRMManager;

/**
 * Base for the step pages of a pager. It inflates a shared step layout with a number, title,
 * status image, message, action and progress bar. Subclasses add their own content into that
 * layout through inflateLayout.
 */
public class BaseFragmentStep extends BaseFragment {

    // Wait 1 second before continuing to next step
    private static final int CONTINUE_DELAY_IN_MS = 1000;

    // View components
    protected TextView mViewStepNr;
    protected TextView mViewStepTitle;
    protected ImageView mViewStepStatus;
    protected TextView mViewStepMsg;
    protected TextView mViewNextStepAction;
    protected ProgressBar mStepProgress;


    // Listener to go to next or certain step
    protected StepFragmentAdapter.ChangePageListener mListener;

    // Managers
    protected BleManager mBleManager;
    protected SRMManager mSRMManager;
    protected DownloadAudioManager mDlManager;
    protected AudioMixerManager mMixerManager;

    // Flags
    protected boolean mDoAutoContinue;
    /**
     * True while a delayed auto-continue click is pending. It stops checkAutoContinue from posting
     * a second click before the first one runs.
     */
    protected boolean mIsAutoContinuing;


    // --------------------------------------------------------------------------------------------
    // -- PUBLIC METHODS --------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    /**
     * Sets if this step fragment must automatically continue to the next page when opened.
     * @param autoContinue Boolean indicating if to auto continue or not.
     */
    public void setAutoContinue(boolean autoContinue) {
        this.mDoAutoContinue = autoContinue;
        // Clears the pending flag so the next checkAutoContinue call may post again. A click that
        // is already posted still runs after its delay.
        mIsAutoContinuing = false;
    }

    /**
     * Sets the listener to call when a page is swiped or an action causes to next page.
     * @param listener Listener to call for next page.
     */
    public void setToNextPageListener(StepFragmentAdapter.ChangePageListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBleManager = BleManager.getInstance(getActivity());
        mSRMManager = SRMManager.getInstance(getActivity());
        mDlManager = DownloadAudioManager.getInstance(getActivity());
        mMixerManager = AudioMixerManager.getInstance(getActivity());
        // Auto continue is disabled while the test mode is enabled.
        if (mTestController.isTestModeEnabled()) {
            // This runs after the adapter's setAutoContinue call, so test mode overrides the
            // adapter's setting. A later setAutoContinue(true) would turn it back on.
            mDoAutoContinue = false;
        }
    }

    /**
     * Subclasses must call this before inflateLayout, which returns null while mRootView is unset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate base step fragment view
        mRootView = inflater.inflate(R.layout.fragment_base_fragment_step, container, false);

        // Initialize view components
        mViewStepNr = mRootView.findViewById(R.id.text_step_number);
        mViewStepTitle = mRootView.findViewById(R.id.text_step_title);
        mViewStepStatus = mRootView.findViewById(R.id.img_step_status);
        mViewStepMsg = mRootView.findViewById(R.id.text_step_msg);
        mViewNextStepAction = mRootView.findViewById(R.id.text_next_step_action);
        mStepProgress = mRootView.findViewById(R.id.progress_step);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A host of type BaseActivitySteps supplies the listener and replaces the one set by the
        // adapter. Any other host keeps the adapter's listener.
        if (getActivity() instanceof BaseActivitySteps) {
            mListener = ((BaseActivitySteps)getActivity()).getListener();
        }
    }

    /**
     * The pager can call this before onCreate, while getActivity() may still be null. Only the BLE
     * and SRM managers are fetched again here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mBleManager = BleManager.getInstance(getActivity());
        mSRMManager = SRMManager.getInstance(getActivity());
    }

    // --------------------------------------------------------------------------------------------
    // -- PROTECTED METHODS -----------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    /**
     * Checks if this step needs to automatically continue and do so if required.
     */
    protected void checkAutoContinue() {
        // Does nothing before onCreateView has set the action view, and does nothing while a click
        // is already pending.
        if (mDoAutoContinue && mViewNextStepAction != null && !mIsAutoContinuing) {
            mIsAutoContinuing = true;
            // Clicking the action view after CONTINUE_DELAY_IN_MS (1000 ms) runs the same listener
            // as a user tap.
            HANDLER.postDelayed(() -> {
                mIsAutoContinuing = false;
                mViewNextStepAction.performClick();
            }, CONTINUE_DELAY_IN_MS);
        }
    }

    /**
     * Inflates view layout into the step fragment.
     *
     * @param inflater The layout inflater.
     * @param layoutRes Resource identifier of the layout to inflate.
     *
     * @return Inflated layout view.
     */
    protected View inflateLayout(LayoutInflater inflater, @LayoutRes int layoutRes) {
        // Returns null when called before onCreateView or when the layout has no
        // layout_step_fragment container.
        if (mRootView != null) {
            // With a null parent, the layout_ attributes of the inflated root are not applied.
            // addView then gives it RelativeLayout's default layout params.
            View view = inflater.inflate(layoutRes, null);
            if (view != null) {
                RelativeLayout layout = mRootView.findViewById(R.id.layout_step_fragment);
                if (layout != null) {
                    layout.addView(view);
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Sets the text to the pre-defined step number text view using the provided integer input.
     *
     * @param number Integer indicating which step number to set.
     */
    protected void setStepNr(int number) {
        if (mViewStepNr != null) {
            // R.string.step gets the number as a string format argument.
            mViewStepNr.setText(getString(R.string.step, String.valueOf(number)));
        }
    }

    /**
     * Sets the text to the pre-defined step number text view using the provided integer input.
     *
     * @param step Integer indicating which step number to set.
     * @param totalSteps Integer indicating total number of steps for particular step tutorial.
     */
    protected void setStepNr(int step, int totalSteps) {
        if (mViewStepNr != null) {
            // For step 2 of 5 this gives the R.string.step text for "2" followed by " / 5".
            mViewStepNr.setText(getString(R.string.step, String.valueOf(step)) + " / " + String.valueOf(totalSteps));
        }
    }

    /**
     * Sets the step number text view to the provided String.
     *
     * @param text String to use as step number.
     */
    protected void setStepNrText(String text) {
        if (mViewStepNr != null) {
            mViewStepNr.setText(text);
        }
    }

    /**
     * Sets the text to the pre-defined step title text view using the provided resource id.
     *
     * @param resId Resource id to step title.
     */
    protected void setStepTitle(@StringRes int resId) {
        if (mViewStepTitle != null) {
            mViewStepTitle.setText(resId);
        }
    }

    /**
     * Sets the text to the pre-defined step message text view using the provided resource id.
     *
     * @param resId Resource id for step message.
     */
    protected void setStepMsg(@StringRes int resId) {
        if (mViewStepMsg != null) {
            mViewStepMsg.setText(resId);
        }
    }

    /**
     * Sets the step message text view to the provided String.
     *
     * @param text The step message.
     */
    protected void setStepMsg(String text) {
        if (mViewStepMsg != null) {
            mViewStepMsg.setText(text);
        }
    }

    /**
     * Sets the visibility of the step action text view to either VISIBLE or GONE.
     *
     * @param isVisible Boolean indicating if for visibility set to either visible or gone.
     */
    protected void setVisibilityNextStepAction(boolean isVisible) {
        // The view is null before onCreateView, so calls made that early are ignored.
        if (mViewNextStepAction == null) {
            return;
        }
        mViewNextStepAction.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables or disables the step action text view.
     *
     * @param enabled Boolean indicating if to enable or disable action controller.
     */
    protected void enableNextStepAction(boolean enabled) {
        if (mViewNextStepAction == null) {
            return;
        }
        mViewNextStepAction.setEnabled(enabled);
    }

    /**
     * Show bluetooth communication error
     */
    protected void showBleCommunicationError() {
        // Only a visible fragment reports the error, so off-screen pages of the pager do not raise
        // it as well.
        if (this.isVisible()) {
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.showBleCommunicationError(true);
            }
        }
    }

}
