/*
 * Shows one session's recordings in a grid and lets the user rename the session, select recordings
 * to delete or share them, open a recording for mixing, or start audio sync. onCreate loads the
 * session and its recordings from the database into mRecordings and a parallel list of selectable
 * wrappers, mRecordingItems. onCreateView then builds the toolbar, the state banner and the
 * adapter over mRecordingItems, and starts thumbnail creation for videos that lack one. Edit mode
 * lives in the adapter: setEditMode swaps the toolbar widgets and refreshes the banner, and
 * canGoBack lets the host activity's back press leave edit mode first. Results from the sync and
 * mix screens reload the data, and a share broadcast, received only while resumed, ends edit mode.
 */
package com.brimelin.srmapp.gallery;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseFragment;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.recording.ThumbnailManager;
import com.brimelin.srmapp.synchronize.SynchronizeAudioActivity;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestCommandListener;
import com.brimelin.srmapp.utils.InputUtils;
import com.brimelin.srmapp.utils.ShareUtils;
import com.brimelin.srmapp.video.VideoMixActivity;
import com.brimelin.srmapp.view.CustomEditText;

import java.util.ArrayList;

/**
 * This fragment shows a session with its recordings.
 * The following actions can be performed:
 *
 * - Rename a session
 * - Edit a session, making it possible to select recordings.
 *   This enables the following actions:
 *   - Delete selected recordings
 *   - Share selected recordings
 *
 * Clicking in 'normal' mode on a recording makes it possible to
 * create a mix version of that recording.
 */
public class GallerySessionFragment extends BaseFragment implements TestCommandListener
{
    // Widgets
    private ImageView mViewBack;

    private CustomEditText mViewTitle;
    private ImageView mViewEditSession;
    private TextView mViewNumSelected;
    private ImageView mViewCancelEdit;
    private LinearLayout mLayoutSessionOptions;
    private ImageView mViewDeleteRecordings;
    private ImageView mViewShareRecordings;

    private TextView mViewSessionState;
    private TextView mViewSyncAudio;

    private RecyclerView mRecyclerRecordings;

    // Data
    private SrmSession mSrmSession;
    private int mSessionId;
    /**
     * mRecordings and mRecordingItems hold the same recordings in the same order, and each item
     * adds a selection flag to its recording.
     */
    private ArrayList<SrmRecording> mRecordings = new ArrayList<>();
    /**
     * The adapter is built over this exact list object, so every reload clears and refills it in
     * place instead of replacing it.
     */
    private ArrayList<SrmRecordingItem> mRecordingItems = new ArrayList<>();

    // Adapter
    private RecordingItemAdapter mRecordingItemsAdapter = null;
    /**
     * Holds the listener most recently handed to the shared ThumbnailManager, so onDestroyView can
     * remove that same object.
     */
    private ThumbnailManager.ThumbCreatedListener mThumbCreatedListener;

    // Receiver
    private BroadcastReceiver mShareReceiver;

    /**
     * One request code serves both the sync and the mix screens, and onActivityResult handles them
     * alike by reloading from the returned session_id.
     */
    public static int REQUEST_SESSION_UPDATE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check if this Fragment has been given an argument session_id
        Bundle args = getArguments();
        if(args != null)
        {
            // Arguments take priority over saved state. A missing id stays -1, and
            // refreshRecordings then loads nothing, which leaves mSrmSession null.
            mSessionId = args.getInt("session_id", -1);
        }
        else if(savedInstanceState != null)
        {
            mSessionId = savedInstanceState.getInt("session_id", -1);
        }

        // Runs in onCreate, before onCreateView, so initToolbar and updateSessionState can already
        // read mSrmSession and mRecordings.
        refreshRecordings(mSessionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_gallery_session, container, false);

        initToolbar();

        // Session state
        mViewSessionState = (TextView) mRootView.findViewById(R.id.text_session_state);

        mViewSyncAudio = (TextView) mRootView.findViewById(R.id.text_sync_audio);
        mViewSyncAudio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mSrmSession != null)
                {
                    Intent iSynchronize = new Intent(getActivity(), SynchronizeAudioActivity.class);
                    iSynchronize.putExtra("session_id", mSrmSession.getId());
                    // The result comes back through onActivityResult, which reloads the session
                    // and redraws the grid and banner.
                    startActivityForResult(iSynchronize, REQUEST_SESSION_UPDATE);
                    setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
                }
            }
        });

        // True allows the banner here; entering edit mode calls this with false to hide it.
        updateSessionState(true);

        initAdapter();
        initRecyclerView();

        // Runs after initAdapter, so a thumbnail that finishes later can redraw the grid through
        // the adapter.
        checkVideoThumbs();

        // Tells the test controller that the gallery screen is open.
        mTestController.requestSendOk(BleTestCommand.OPEN_GALLERY_SCREEN);

        return mRootView;
    }

    /**
     * Updates the list with new data.
     */
    private void refreshRecordings(int sessionId) {
        // A negative id changes nothing, so the previous session and lists stay as they were.
        if(sessionId >= 0)
        {
            // Get session and recording data
            mSrmSession = mDbManager.getSrmSession(sessionId);
            // mRecordings is swapped for the freshly loaded list, while mRecordingItems is rebuilt
            // in place from it so the adapter sees the new data.
            mRecordings = mDbManager.getSrmRecordings(sessionId);
            mRecordingItems.clear();
            for(SrmRecording recording : mRecordings)
            {
                mRecordingItems.add(new SrmRecordingItem(recording));
            }
        }
    }

    private void checkVideoThumbs()
    {
        if(mRecordings != null && mRecordings.size() > 0)
        {
            for(SrmRecording recording : mRecordings)
            {
                checkAndCreateVideoThumb(recording);
            }
        }
    }

    /**
     * If recording is a video and not yet has a thumb,
     * make one.
     */
    private void checkAndCreateVideoThumb(SrmRecording recording)
    {
        if(recording != null)
        {
            if(recording.getRecordingTypeEnum() == RecordingType.VIDEO)
            {
                // A null or empty thumb path means no thumbnail exists yet. Recordings that
                // already have a path are skipped.
                if(TextUtils.isEmpty(recording.getVideoPathThumb()))
                {
                    ThumbnailManager thumbManager = ThumbnailManager.getInstance(getActivity());
                    // When a thumbnail is written, the whole session is reloaded from the database
                    // so the recording picks up its new thumb path, and then the grid is redrawn.
                    // A failure is ignored, and the recording simply stays without a thumbnail.
                    mThumbCreatedListener = new ThumbnailManager.ThumbCreatedListener()
                    {
                        @Override
                        public void onThumbCreated(String filePath) {
                            refreshRecordings(mSessionId);
                            if(mRecordingItemsAdapter != null)
                            {
                                mRecordingItemsAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onThumbFailed() {}
                    };
                    // The listener is set before the job starts, so the callback is already in
                    // place when the job completes.
                    thumbManager.setThumbCreatedListener(mThumbCreatedListener);
                    thumbManager.runCreateVideoThumb(recording);
                }
            }
        }
    }

    private void initAdapter() {
        mRecordingItemsAdapter = new RecordingItemAdapter(getActivity(), mRecordingItems, new RecordingItemAdapter.RecordingItemListener()
        {
            @Override
            public void onRecordingItemClicked(RecordingItemAdapter.RecordingItemViewHolder holder)
            {
                SrmRecordingItem listItem = holder.getRecordingItem();

                // Check if the adapter is in edit mode
                // If so, set the Recording active
                if(mRecordingItemsAdapter.isInEditMode())
                {
                    listItem.mIsSelected = !listItem.mIsSelected;
                    mRecordingItemsAdapter.notifyItemChanged(holder.getAdapterPosition());
                    updateNumSelected();
                }
                else
                {
                    // Open mix activity
                    Intent i = new Intent(getActivity(), VideoMixActivity.class);
                    i.putExtra("session_id", listItem.mRecording.getSessionId());
                    i.putExtra("recording_id", listItem.mRecording.getId());
                    startActivityForResult(i, REQUEST_SESSION_UPDATE);
                }
            }

            @Override
            public void onRecordingItemLongClicked(RecordingItemAdapter.RecordingItemViewHolder holder)
            {
                SrmRecordingItem listItem = holder.getRecordingItem();
                // A long press only does something outside edit mode. It enters edit mode and
                // selects the pressed item: setEditMode resets the counter to 0, and
                // updateNumSelected then shows 1. Inside edit mode a long press does nothing.
                if(!mRecordingItemsAdapter.isInEditMode())
                {
                    setEditMode(true);

                    // Long click selects the item
                    listItem.mIsSelected = !listItem.mIsSelected;
                    mRecordingItemsAdapter.notifyItemChanged(holder.getAdapterPosition());
                    updateNumSelected();
                }
            }
        });
    }

    private void initRecyclerView() {
        // The column count comes from a resource, so it can differ by screen configuration.
        int numColumns = mRes.getInteger(R.integer.gallery_num_columns);

        mRecyclerRecordings = (RecyclerView) mRootView.findViewById(R.id.recycler_recordings);
        mRecyclerRecordings.setLayoutManager(new GridLayoutManager(getActivity(), numColumns, GridLayoutManager.VERTICAL, false));
        mRecyclerRecordings.setAdapter(mRecordingItemsAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(outState != null)
        {
            // Saved so onCreate can recover the id when the fragment has no arguments.
            outState.putInt("session_id", mSessionId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The test listener and the share receiver are registered here and removed in onPause, so
        // they only act while the screen is in the foreground.
        mTestController.registerTestCommandListener(this);
        registerShareReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        mTestController.unregisterTestCommandListener(this);
        unregisterShareReceiver();
    }

    @Override
    public void onDestroyView()
    {
        // The shared manager outlives this view, so it lets go of this view's callback. The gallery
        // may have set its own by now, when it resumed before this screen was destroyed.
        ThumbnailManager.getInstance(getActivity()).removeThumbCreatedListener(mThumbCreatedListener);
        super.onDestroyView();
    }

    /**
     * Wires the back, title, edit, cancel, delete and share widgets. It needs mRootView already
     * inflated, and it reads mSrmSession, which onCreate loaded, to fill in the title.
     */
    private void initToolbar() {
        // Toolbar
        mViewBack = (ImageView) mRootView.findViewById(R.id.img_session_back);
        mViewBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });


        mViewTitle = (CustomEditText) mRootView.findViewById(R.id.text_session_title);
        mViewTitle.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Losing focus is the commit point for a rename; Done, closing the keyboard and
                // canGoBack all clear focus, so every one of those paths ends here.
                if(!hasFocus && mSrmSession != null)
                {
                    // mViewTitle has lost focus, which means that
                    // the text is committed, so save it to the database.
                    String title = mViewTitle.getText().toString();
                    mSrmSession.setName(title);

                    // Boolean to make sure we are aware that the name has changed,
                    // which makes the name in the list show the newly entered name
                    // instead of the generated default name.
                    mSrmSession.setIsNameChanged(!TextUtils.isEmpty(title));

                    // Each commit writes the session straight to the database.
                    mDbManager.saveSrmSession(mSrmSession);
                }
            }
        });
        mViewTitle.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Clear focus and hide keyboard
                    mViewTitle.clearFocus();
                    InputUtils.hideSoftKeyboard(getActivity());
                }
                // Returning false still lets the default handling of the action run.
                return false;
            }
        });
        mViewTitle.setOnKeyboardCloseListener(new CustomEditText.OnKeyboardClose()
        {
            @Override
            public void onKeyboardClose()
            {
                mViewTitle.clearFocus();
            }
        });
        if(mSrmSession != null)
        {
            String title = mSrmSession.getName();
            // A name is shown only when the user changed it; otherwise the field keeps whatever
            // the layout gives it.
            if(title != null && mSrmSession.getIsNameChanged())
            {
                mViewTitle.setText(title);
            }
        }

        mViewEditSession = (ImageView) mRootView.findViewById(R.id.img_edit_session);
        mViewEditSession.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setEditMode(true);
            }
        });

        mViewCancelEdit = (ImageView) mRootView.findViewById(R.id.img_cancel_edit_session);
        mViewCancelEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setEditMode(false);
            }
        });

        mViewNumSelected = (TextView) mRootView.findViewById(R.id.text_session_num_selected);
        mLayoutSessionOptions = (LinearLayout) mRootView.findViewById(R.id.layout_session_options);

        mViewDeleteRecordings = (ImageView) mRootView.findViewById(R.id.img_delete_recordings);
        mViewDeleteRecordings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Show confirmation alert before deleting
                if (mRecordingItemsAdapter.getNumSelected() > 0)
                {
                    showConfirmDeleteRecordings();
                } else
                {
                    showNoRecordingsSelected();
                }
            }
        });

        mViewShareRecordings = (ImageView) mRootView.findViewById(R.id.img_share_recordings);
        mViewShareRecordings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareSelectedRecordings();
            }
        });
    }

    private void updateNumSelected()
    {
        // Show number of selected items
        mViewNumSelected.setText(getString(R.string.num_selected, String.valueOf(mRecordingItemsAdapter.getNumSelected())));
    }

    /**
     * Changes the widgets to display session state
     * depending on the current state.
     * @param showWarning True if the warning is allowed to show.
     */
    private void updateSessionState(boolean showWarning) {
        int synced = 0;
        int incomplete = 0;
        int unavailable = 0;

        // Each recording has a single state, so it adds to at most one of the three counters;
        // recordings in any other state are counted by none of them.
        for(SrmRecording recording : mRecordings)
        {
            RecordingState state = recording.getStateEnum();
            if(state == RecordingState.SYNCED)
            {
                synced += 1;
            }

            if(state == RecordingState.DATA_UNAVAILABLE)
            {
                unavailable += 1;
            }

            if(state == RecordingState.INCOMPLETE)
            {
                incomplete += 1;
            }
        }

        SessionState state = mSrmSession.getStateEnum();
        boolean isFinished = mSrmSession.isFinished();
        // The banner appears only when at least one recording is unsynced, the session is finished
        // and showWarning is true. For example, with 4 recordings all synced it stays hidden.
        if(mRecordings.size() != synced && isFinished && showWarning)
        {
            // For a discarded session, sync is never offered.
            if(state == SessionState.DATA_DISCARDED)
            {
                mViewSessionState.setText(R.string.srm_audio_discarded);
                mViewSyncAudio.setVisibility(View.GONE);
            }
            else if(synced > 0)
            {
                mViewSessionState.setText(R.string.some_recordings_have_no_srm_audio);
                // Recordings in none of the counted states can still be synced. For example, 5
                // recordings with 2 synced, 1 unavailable and 1 incomplete give 4 < 5, so the
                // button shows; with 2 synced and 3 unavailable the sum is 5 and it is hidden.
                if(synced + unavailable + incomplete < mRecordings.size())
                {
                    mViewSyncAudio.setVisibility(View.VISIBLE);
                }
                else
                {
                    mViewSyncAudio.setVisibility(View.GONE);
                }
            }
            else {
                // With nothing synced the branches are tried in order: all unavailable, then any
                // incomplete (or everything incomplete or unavailable), then some unavailable, and
                // finally none of these. For example, 3 recordings with 1 unavailable and 0
                // incomplete reach the third branch and show the sync button.
                if (unavailable == mRecordings.size())
                {
                    mViewSessionState.setText(R.string.srm_audio_not_available_anymore);
                    mViewSyncAudio.setVisibility(View.GONE);
                } else if (incomplete > 0 || incomplete + unavailable == mRecordings.size()) {
                    mViewSessionState.setText(R.string.some_recordings_have_no_srm_audio);
                    mViewSyncAudio.setVisibility(View.GONE);
                } else if (unavailable > 0) {
                    mViewSessionState.setText(R.string.srm_audio_unsynced_but_not_available);
                    mViewSyncAudio.setVisibility(View.VISIBLE);
                } else {
                    mViewSessionState.setText(mRes.getString(R.string.unsynced_no_srm_audio_downloaded_yet));
                    mViewSyncAudio.setVisibility(View.VISIBLE);
                }
            }

            mViewSessionState.setVisibility(View.VISIBLE);
        }
        else
        {
            mViewSessionState.setVisibility(View.GONE);
            mViewSyncAudio.setVisibility(View.GONE);
        }
    }

    private void showNoRecordingsSelected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.no_recordings_selected_msg)
                .setTitle(R.string.no_recordings_selected)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void showConfirmDeleteRecordings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed without a choice, because setCancelable(false) forces
        // Delete or Cancel.
        builder.setMessage(R.string.delete_selected_recordings_msg)
                .setTitle(R.string.delete_selected_recordings)
                .setCancelable(false)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        deleteSelectedRecordings();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void deleteSelectedRecordings() {
        // Only items that GalleryHelper reports as deleted are collected; a failed deletion leaves
        // its item in both lists.
        ArrayList<SrmRecordingItem> deleted = new ArrayList<>();
        for(SrmRecordingItem item : mRecordingItems)
        {
            if(item.mIsSelected)
            {
                // Delete recording returns boolean if it was deleted
                if(GalleryHelper.deleteRecording(getActivity(), mDbManager, item.mRecording))
                {
                    deleted.add(item);
                }
            }
        }

        // The session itself is removed only when it is finished and every item was deleted. For
        // example, with 3 items of which 1 fails, the other 2 are dropped and the screen stays; an
        // unfinished session is kept even once it is empty.
        if(mSrmSession.isFinished() && deleted.size() == mRecordingItems.size())
        {
            // All recordings have been deleted. Session has been finished.
            // Now delete the session from the database as well.
            setEditMode(false);
            mDbManager.deleteSrmSession(mSrmSession.getId());

            // Leave the screen, as the session no longer exists.
            getActivity().onBackPressed();
        }
        else
        {
            // Some of the recordings have been deleted. Others remain.
            // Update adapter accordingly.
            for(SrmRecordingItem deletedItem : deleted)
            {
                // Removing the item from both lists keeps them parallel, and since mRecordingItems
                // is the adapter's list the notify below redraws from it.
                mRecordingItems.remove(deletedItem);
                mRecordings.remove(deletedItem.mRecording);
            }
            mRecordingItemsAdapter.notifyDataSetChanged();
            setEditMode(false);
        }
    }

    private void shareSelectedRecordings() {
        ArrayList<SrmRecording> selected = new ArrayList<>();
        for(SrmRecordingItem item : mRecordingItems)
        {
            if(item.mIsSelected)
            {
                selected.add(item.mRecording);
            }
        }

        // With nothing selected the tap does nothing, with no message, unlike delete.
        if(selected.size() > 0)
        {
            ShareUtils.shareRecordings(getActivity(), selected);
        }
    }

    /**
     * Registers receiver to exit edit mode when media
     * has been shared.
     */
    private void registerShareReceiver() {
        // A new receiver is made on each resume; a "media_shared" broadcast ends edit mode after a
        // share.
        mShareReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                setEditMode(false);
            }
        };
        getActivity().registerReceiver(mShareReceiver, new IntentFilter("media_shared"));
    }

    private void unregisterShareReceiver() {
        // The null check covers the case where no receiver was ever registered.
        if(mShareReceiver != null)
        {
            getActivity().unregisterReceiver(mShareReceiver);
        }
    }

    private void setEditMode(boolean inEditMode) {
        if(inEditMode)
        {
            mRecordingItemsAdapter.setInEditMode(true);
            mViewBack.setVisibility(View.GONE);
            mViewTitle.setVisibility(View.GONE);
            mViewEditSession.setVisibility(View.GONE);
            mViewCancelEdit.setVisibility(View.VISIBLE);
            mViewNumSelected.setVisibility(View.VISIBLE);
            // The counter starts at 0 because leaving edit mode clears all selections through
            // setAllSelected(false).
            mViewNumSelected.setText(getString(R.string.num_selected, String.valueOf(0)));
            mLayoutSessionOptions.setVisibility(View.VISIBLE);
            // False hides the state banner while editing.
            updateSessionState(false);
        }
        else
        {
            mRecordingItemsAdapter.setInEditMode(false);
            mViewBack.setVisibility(View.VISIBLE);
            mViewTitle.setVisibility(View.VISIBLE);
            mViewEditSession.setVisibility(View.VISIBLE);
            mViewCancelEdit.setVisibility(View.GONE);
            mViewNumSelected.setVisibility(View.GONE);
            mLayoutSessionOptions.setVisibility(View.GONE);
            // Clears every selection flag, so the next edit session starts with nothing selected.
            mRecordingItemsAdapter.setAllSelected(false);
            updateSessionState(true);
        }
    }

    /**
     * Make the fragment aware that the activity is going back,
     * triggered by the system back button.
     * @return True if the activity can go back, otherwise False.
     */
    @Override
    public boolean canGoBack()
    {
        // Stop editing information
        mViewTitle.clearFocus();

        // Clearing focus first commits any pending title edit through the focus listener. In edit
        // mode the press only leaves edit mode and returns false, so the activity stays.
        if(isInEditMode())
        {
            setEditMode(false);
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean isInEditMode()
    {
        // The adapter is null until onCreateView runs, and then this reports false.
        if(mRecordingItemsAdapter != null)
        {
            return mRecordingItemsAdapter.isInEditMode();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is ignored.
        if(requestCode == REQUEST_SESSION_UPDATE && data != null)
        {
            int sessionId = data.getIntExtra("session_id", -1);

            if(sessionId >= 0)
            {
                SrmSession session = mDbManager.getSrmSession(sessionId);
                // The field takes the reloaded value even when it is null; the null case then
                // leaves the screen, since the session no longer exists.
                mSrmSession = session;

                if(session != null)
                {
                    refreshRecordings(sessionId);
                    // Reloads, then redraws the grid, then recomputes the banner from the new
                    // recordings.
                    mRecordingItemsAdapter.notifyDataSetChanged();
                    updateSessionState(true);
                }
                else
                {
                    // Session has been deleted, so leave this screen
                    getActivity().onBackPressed();
                }
            }
        }
    }

    /**
     * The id goes into the arguments, which onCreate reads first.
     */
    public static GallerySessionFragment newInstance(int sessionId)
    {
        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);

        GallerySessionFragment fragment = new GallerySessionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onTestCommandReceivedSuccess(BleTestCommand command, String[] args) {
        // CONNECT_SYNC acts like a tap on the sync text, which only starts sync when a session is
        // loaded. The command still counts as handled when the view does not exist yet.
        if(command == BleTestCommand.CONNECT_SYNC)
        {
            if(mViewSyncAudio != null)
            {
                mViewSyncAudio.performClick();
            }

            return true;
        }

        return false;
    }
}
