/*
 * Shows the sessions the database returns for the states FINISHED and DATA_DISCARDED, one row per
 * session holding its recordings, and lets the user open a session or a synced recording in
 * another activity. The user can also switch into an edit mode, select recordings, and delete or
 * share them. mSessions holds the database result and mSessionItems wraps it for
 * SessionItemAdapter. refreshSessionItems rebuilds both lists from the database. Adapter callbacks
 * drive setEditMode and updateNumSelected. Activity results and thumbnail callbacks go through
 * refreshSessionInList, which updates single rows. onVisible refreshes the data and registers the
 * share receiver, and onPause unregisters it.
 */
package com.brimelin.srmapp.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseFragmentMain;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.recording.ThumbnailManager;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.utils.AnimUtils;
import com.brimelin.srmapp.utils.AnimationBundle;
import com.brimelin.srmapp.utils.ShareUtils;
import com.brimelin.srmapp.video.VideoMixActivity;

import java.util.ArrayList;

public class GalleryFragment extends BaseFragmentMain
{
	public static final String TAG = "GalleryFragment";

	public static final int REQUEST_GO_TO_GALLERY = 2;

	public static int REQUEST_SESSION_UPDATE_AND_OPEN = 1;
	/**
	 * Never assigned, so it keeps the int default 0. Both showSessionGallery and
	 * showVideoMixFragment launch with it, and onActivityResult matches results against it.
	 */
	public static int REQUEST_SESSION_UPDATE;

	// Views
	private RecyclerView mRecyclerSessions;
	private Toolbar mToolbar;
	private TextView mViewTitle;
	private ImageView mViewEditGallery;
	private TextView mViewNumSelected;
	private TextView mViewNoSessions;
	private ImageView mViewCancelEdit;
	private LinearLayout mLayoutSessionOptions;
	private ImageView mViewDeleteSessions;
	private ImageView mViewShareSessions;

	// Data
	private ArrayList<SrmSession> mSessions = new ArrayList<>();
	/**
	 * This is the instance handed to SessionItemAdapter. refreshSessionItems clears and refills it
	 * in place and never reassigns it.
	 */
	private ArrayList<SrmSessionItem> mSessionItems = new ArrayList<>();
	private SessionItemAdapter mSessionItemsAdapter = null;
	/**
	 * A new receiver is built on each onVisible and unregistered in onPause.
	 */
	private BroadcastReceiver mShareReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		initViews(mRootView);
		initBottomNavigation(mRootView);

		// Init toolbar
		initToolbar();

		// Init title view
		mViewTitle = (TextView) mRootView.findViewById(R.id.text_gallery_title);

		// Init edit mode toggle
		mViewEditGallery = (ImageView) mRootView.findViewById(R.id.img_edit_gallery);
		mViewEditGallery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditMode(true);
			}
		});

		// No session views
		mViewNoSessions = (TextView) mRootView.findViewById(R.id.text_no_sessions);

		// Init session adapter and fill with data
		refreshSessionItems();
		// refreshSessionItems runs before the adapter exists. That works because it only touches
		// the lists and mViewNoSessions, which is already looked up above.
		mSessionItemsAdapter = new SessionItemAdapter(getActivity(), mSessionItems,
				new SessionItemAdapter.SessionItemListener()
				{
					@Override
					public void onSessionClick(SrmSessionItem session)
					{
						// In edit mode a tap on a session row does nothing here. Selecting a whole
						// session goes through onSessionCheckedChanged instead.
						if (!mSessionItemsAdapter.isInEditMode())
						{
							showSessionGallery(session.mSession.getId());
						}
					}

					@Override
					public void onSessionLongClick(SrmSessionItem session)
					{
						if (!mSessionItemsAdapter.isInEditMode())
						{
							setEditMode(true);
						} else
						{
							// In edit mode a long press reloads that session's row from the
							// database rather than changing the selection.
							refreshSessionInList(session.mSession.getId());
						}
					}

					@Override
					public void onSessionCheckedChanged(SessionItemAdapter.SessionItemViewHolder sessionHolder, boolean checked)
					{
						// Checking or unchecking a session's box selects or clears all of its
						// recordings, and the shown count is then recomputed from the adapter.
						sessionHolder.setAllSelected(checked);
						updateNumSelected();
					}

					@Override
					public void onRecordingClick(SessionItemAdapter.SessionItemViewHolder sessionHolder,
												 RecordingItemAdapter.RecordingItemViewHolder recHolder)
					{
						SrmSessionItem session = sessionHolder.getSessionItem();
						if (mSessionItemsAdapter.isInEditMode())
						{
							sessionHolder.toggleRecording(recHolder);
							updateNumSelected();
						} else
						{
							SrmRecording rec = recHolder.getRecordingItem().mRecording;
							// Only SYNCED recordings open the mix screen. A recording in any other
							// state opens its whole session instead.
							if (rec.getStateEnum() == RecordingState.SYNCED)
							{
								showVideoMixFragment(rec);
							} else
							{
								showSessionGallery(session.mSession.getId());
							}
						}
					}

					@Override
					public void onRecordingLongClick(SessionItemAdapter.SessionItemViewHolder sessionHolder,
													 RecordingItemAdapter.RecordingItemViewHolder recHolder)
					{
						// A long press outside edit mode enters edit mode and preselects the
						// pressed recording. notifyItemChanged redraws that session's row so the
						// mark shows. Inside edit mode the long press is ignored.
						if (!mSessionItemsAdapter.isInEditMode())
						{
							setEditMode(true);
							sessionHolder.toggleRecording(recHolder);
							mSessionItemsAdapter.notifyItemChanged(sessionHolder.getAdapterPosition());
							updateNumSelected();
						}
					}
				});

		// Init cancel edit view
		mViewCancelEdit = (ImageView) mRootView.findViewById(R.id.img_cancel_edit_gallery);
		mViewCancelEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditMode(false);
			}
		});

		// Num selected view
		mViewNumSelected = (TextView) mRootView.findViewById(R.id.text_gallery_num_selected);

		// Session options layout
		mLayoutSessionOptions = (LinearLayout) mRootView.findViewById(R.id.layout_session_options);

		// Buttons of session options
		// Delete button
		mViewDeleteSessions = (ImageView) mRootView.findViewById(R.id.img_delete_sessions);
		mViewDeleteSessions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Make sure some recordings are selected
				if (mSessionItemsAdapter.getNumSelected() > 0)
				{
					showConfirmDeleteRecordings();
				} else
				{
					showNoSessionsSelected();
				}
			}
		});

		// Share button
		mViewShareSessions = (ImageView) mRootView.findViewById(R.id.img_share_sessions);
		mViewShareSessions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Share is not guarded here. shareSelectedRecordings itself does nothing when no
				// recording is selected.
				shareSelectedRecordings();
			}
		});

		// Init recycler view
		mRecyclerSessions = (RecyclerView) mRootView.findViewById(R.id.recycler_sessions);
		mRecyclerSessions.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		mRecyclerSessions.setAdapter(mSessionItemsAdapter);

		// Extra arguments set on the fragment take priority over its creation arguments. A
		// session_id of 0 or more opens that session right away. A missing key gives -1, which
		// opens nothing.
		Bundle args = mExtraArgs != null ? mExtraArgs : getArguments();
		if (args != null)
		{
			int sessionId = args.getInt("session_id", -1);
			if (sessionId >= 0)
			{
				showSessionGallery(sessionId);
			}
		}

		return mRootView;
	}

	private void initToolbar()
	{
		mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.srm_blue));
	}

	@Override
	public void onPause()
	{
		// When the fragment was never created, no receiver was registered, so only the superclass
		// pause runs.
		if (!mIsCreated)
		{
			super.onPause();
			return;
		}

		super.onPause();
		unregisterShareReceiver();
	}

	@Override
	public void onResume()
	{
		if (!mIsCreated)
		{
			super.onResume();
			return;
		}

		super.onResume();
	}

	@Override
	protected void onVisible()
	{
		super.onVisible();

		// Everything below, including registering the share receiver, is skipped while
		// mBottomNavigation is null.
		if (mBottomNavigation == null)
		{
			return;
		}

		Analytics.getInstance().sendScreen(getActivity(), "Gallery");
		// This is paired with unregisterShareReceiver in onPause. A fresh receiver is registered
		// on every visit.
		registerShareReceiver();

		// Reset scroll position if required
		if (mExtraArgs != null)
		{
			// Reset to top of recycler
			if (mExtraArgs.getBoolean("reset_session_gallery", false))
			{
				// Remove the reset flag argument
				mExtraArgs.putBoolean("reset_session_gallery", false);
				// Scrolls the session list back to its first row. The flag is cleared first so a
				// later visit does not jump again.
				mRecyclerSessions.getLayoutManager().scrollToPosition(0);
			}

			// Open the session asked for, once
			if (mExtraArgs.getBoolean("open_session_gallery", false))
			{
				// The flag is cleared so the session opens only once per request, not on every
				// return to this screen.
				mExtraArgs.putBoolean("open_session_gallery", false);
				showSessionGallery(mExtraArgs.getInt("session_id", -1));
			}
		}

		// Refresh and notify data change
		refreshSessionItems();

		if (mSessionItemsAdapter != null)
		{
			// A full refresh is needed because refreshSessionItems rebuilt the whole item list.
			mSessionItemsAdapter.notifyDataSetChanged();
		}

		checkVideoThumbsOfLastSession();

		// Show edit view only if sessions are present
		if (mViewEditGallery != null)
		{
			// The edit icon is hidden by default. It appears only outside edit mode and when at
			// least one session is listed.
			mViewEditGallery.setVisibility(View.INVISIBLE);
			if (!isInEditMode() && mSessions != null && mSessions.size() > 0)
			{
				mViewEditGallery.setVisibility(View.VISIBLE);
			}
		}

		// Get previous screen
		MainScreenType prevMainScreen = getLastActiveFragmentType();

		// Set active screen
		if (mBottomNavigation != null)
		{
			mBottomNavigation.setActiveScreen(MainScreenType.GALLERY);
		}

		// Animation bundle for seamless transition between split screen mode animations
		AnimationBundle anim = new AnimationBundle(true);

		// Set bg top split
		TopSplitMode topSplitMode = getTopSplitMode();
		// Coming from the recording screen, the top background is set straight to opaque with no
		// animation. From any other screen, the current mode is kept and then animated to opaque
		// if it differs.
		if (prevMainScreen == MainScreenType.RECORDING)
		{
			interpolateBgSplitTop(TopSplitMode.TOP_OPAQUE, TopSplitMode.TOP_OPAQUE, 1.0f);
		} else
		{
			interpolateBgSplitTop(topSplitMode, topSplitMode, 1.0f);
			if (topSplitMode != TopSplitMode.TOP_OPAQUE)
			{
				anim.add(getAnimBgSplitTop(TopSplitMode.TOP_OPAQUE));
			}
		}

		// Set bg bottom split
		BottomSplitMode bottomSplitMode = getBottomSplitMode();
		// The bottom split follows the same pattern as the top: set to the current mode, then
		// animated to the nav-bar-opaque mode only when it differs.
		interpolateBgSplitBottom(bottomSplitMode, bottomSplitMode, 1.0f);
		if (bottomSplitMode != BottomSplitMode.MAIN_NAV_BAR_OPAQUE)
		{
			anim.add(getAnimBgSplitBottom(BottomSplitMode.MAIN_NAV_BAR_OPAQUE));
		}

		// Show title
		anim.add(AnimUtils.getAnimUsingAlpha(mToolbar, true));

		// Start animation
		anim.startAnimation(mRootView, 250L);

		// Notify test controller that this screen is open
		HANDLER.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The 250 ms delay matches the transition length passed to startAnimation above,
				// so the test report comes after the animation.
				mTestController.requestSendOk(BleTestCommand.OPEN_GALLERY_SCREEN);
			}
		}, 250L);
	}

	@Override
	protected TopSplitMode getTopSplitModeForFragment()
	{
		return TopSplitMode.TOP_OPAQUE;
	}

	@Override
	protected BottomSplitMode getBottomSplitModeForFragment()
	{
		return BottomSplitMode.MAIN_NAV_BAR_OPAQUE;
	}

	private void checkVideoThumbsOfLastSession()
	{
		// With no sessions there is nothing to check. Otherwise only index 0 of mSessions is
		// examined, not every session.
		if (mSessions == null || mSessions.size() < 1)
		{
			return;
		}

		SrmSession lastSession = mSessions.get(0);
		ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordings(lastSession.getId());

		for (SrmRecording recording : recordings)
		{
			checkAndCreateVideoThumb(lastSession.getId(), recording);
		}
	}

	/**
	 * Asks ThumbnailManager to build a thumbnail only for video recordings whose thumbnail path is
	 * empty. On success the owning session's row is reloaded. On failure nothing happens.
	 */
	private void checkAndCreateVideoThumb(final int sessionId, SrmRecording recording)
	{
		if (recording == null)
		{
			return;
		}

		// Only handle video recordings
		if (recording.getRecordingTypeEnum() != RecordingType.VIDEO)
		{
			return;
		}

		if (!TextUtils.isEmpty(recording.getVideoPathThumb()))
		{
			// Already present
			return;
		}

		ThumbnailManager thumbnailManager = ThumbnailManager.getInstance(getActivity());
		thumbnailManager.setThumbCreatedListener(new ThumbnailManager.ThumbCreatedListener()
		{
			@Override
			public void onThumbCreated(String videoPathThumb)
			{
				refreshSessionInList(sessionId);
			}

			@Override
			public void onThumbFailed()
			{
			}
		});
		thumbnailManager.runCreateVideoThumb(recording);
	}

	private void refreshSessions()
	{
		// Reassigns mSessions to a new database result. Callers treat a null result as an empty
		// list.
		mSessions = mDbManager.getSrmSessionsByStatesAndRecordingsPresent(new SessionState[]{SessionState.FINISHED, SessionState.DATA_DISCARDED});
	}

	private void refreshSessionItems()
	{
		refreshSessions();

		// Cleared and refilled in place so the adapter's list stays the same object.
		// checkNoSessions then shows the empty-list text when nothing is left.
		mSessionItems.clear();
		if (mSessions != null)
		{
			for (SrmSession s : mSessions)
			{
				mSessionItems.add(new SrmSessionItem(s));
			}
		}

		checkNoSessions();
	}

	private void checkNoSessions()
	{
		// Show no sessions layout if none present
		if (mViewNoSessions != null)
		{
			if (mSessionItems.size() == 0)
			{
				mViewNoSessions.setVisibility(View.VISIBLE);
			} else
			{
				mViewNoSessions.setVisibility(View.GONE);
			}
		}
	}

	private void updateNumSelected()
	{
		// Skips the update before the view exists or while it is detached. The text shows the
		// adapter's current selected count.
		if (mViewNumSelected != null && mViewNumSelected.isAttachedToWindow())
		{
			mViewNumSelected.setText(getString(R.string.num_selected, String.valueOf(mSessionItemsAdapter.getNumSelected())));
		}
	}

	protected void showVideoMixFragment(SrmRecording recording)
	{
		Intent intent = new Intent(getActivity(), VideoMixActivity.class);
		intent.putExtra("session_id", recording.getSessionId());
		intent.putExtra("recording_id", recording.getId());
		// The result comes back in onActivityResult carrying the session to refresh.
		startActivityForResult(intent, REQUEST_SESSION_UPDATE);
	}

	protected void showSessionGallery(int sessionId)
	{
		Intent galleryIntent = new Intent(getActivity(), GallerySessionActivity.class);
		galleryIntent.putExtra("session_id", sessionId);
		// GallerySessionActivity gets only the session id. Its result is handled like that of the
		// mix screen.
		startActivityForResult(galleryIntent, REQUEST_SESSION_UPDATE);
	}

	private void showNoSessionsSelected()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.no_recordings_selected)
				.setMessage(R.string.no_recordings_selected_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showConfirmDeleteRecordings()
	{
		// Chooses the dialog text by whether any affected session holds a video recording.
		int msgResId = hasOnlySelectedAudio() ? R.string.delete_recording_audio_only_msg : R.string.delete_selected_recordings_msg;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.delete_selected_recordings)
				.setMessage(msgResId)
				.setCancelable(false)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Delete selected recordings
						deleteSelectedRecordings();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private boolean hasOnlySelectedAudio()
	{
		// Returns true unless a session with at least one selection contains a video. All of that
		// session's recordings are checked, not only the selected ones. For example, one selected
		// audio recording next to an unselected video gives false. The break leaves only the inner
		// loop.
		boolean audioOnly = true;

		for (SrmSessionItem session : mSessionItems)
		{
			if (session.getSelected().size() > 0)
			{
				ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordings(session.mSession.getId());
				for (SrmRecording rec : recordings)
				{
					if (rec.getRecordingTypeEnum() == RecordingType.VIDEO)
					{
						audioOnly = false;
						break;
					}
				}
			}
		}
		return audioOnly;
	}

	private void deleteSelectedRecordings()
	{
		// Sessions are collected here and removed after the loop, so mSessionItems is not changed
		// while it is being iterated.
		ArrayList<SrmSessionItem> sessionsToDelete = new ArrayList<>();

		for (SrmSessionItem session : mSessionItems)
		{
			if (session.getSelected().size() > 0)
			{
				ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordings(session.mSession.getId());
				ArrayList<SrmRecording> toDelete = new ArrayList<>();
				for (SrmRecording rec : recordings)
				{
					if (session.getSelected().contains(rec.getId()))
					{
						toDelete.add(rec);
					}
				}

				// GalleryHelper counts only recordings whose database row was deleted. The session
				// is queued when that count equals all of its recordings. For example, 3 of 3
				// deleted queues it, while 2 of 3 keeps it with one recording left.
				int numDeleted = GalleryHelper.deleteRecordings(getActivity(), mDbManager, toDelete);
				if (recordings.size() == numDeleted)
				{
					sessionsToDelete.add(session);
				}
			}
		}

		for (SrmSessionItem session : sessionsToDelete)
		{
			// A row is dropped from both lists only when its session row was deleted from the
			// database.
			if (mDbManager.deleteSrmSession(session.mSession.getId()))
			{
				mSessionItems.remove(session);
				mSessions.remove(session.mSession);
			}
		}
		mSessionItemsAdapter.notifyDataSetChanged();
		// Leaving edit mode also clears all selections and resets the selected count.
		setEditMode(false);
		checkNoSessions();
	}

	private void shareSelectedRecordings()
	{
		ArrayList<SrmRecording> recordings = new ArrayList<>();
		// Get selected recordings
		for (SrmSessionItem session : mSessionItems)
		{
			// Every session's recordings are loaded and filtered against the ids selected in that
			// row. Sessions with no selection just contribute nothing.
			ArrayList<SrmRecording> allRecordings = mDbManager.getSrmRecordings(session.mSession.getId());
			for (SrmRecording rec : allRecordings)
			{
				if (session.getSelected().contains(rec.getId()))
				{
					recordings.add(rec);
				}
			}
		}

		if (recordings.size() > 0)
		{
			ShareUtils.shareRecordings(getActivity(), recordings);
		}
	}

	private void registerShareReceiver()
	{
		// Any "media_shared" broadcast that arrives while registered ends edit mode, which clears
		// the selection.
		mShareReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Item has been shared so disable edit mode
				setEditMode(false);
			}
		};
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.registerReceiver(mShareReceiver, new IntentFilter("media_shared"));
		}
	}

	private void unregisterShareReceiver()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			try
			{
				// Activity.unregisterReceiver throws IllegalArgumentException for a receiver that
				// is not registered, for example when onPause follows a visit where onVisible
				// returned early.
				activity.unregisterReceiver(mShareReceiver);
			} catch (IllegalArgumentException e)
			{
				// Receiver was not registered
			}
		}
	}

	/**
	 * Relies on onCreateView having created the adapter and all the views touched here. Calling it
	 * before then would hit null fields.
	 */
	private void setEditMode(boolean edit)
	{
		if (edit)
		{
			mSessionItemsAdapter.setInEditMode(true);
			mViewTitle.setVisibility(View.GONE);
			mViewEditGallery.setVisibility(View.GONE);
			mViewCancelEdit.setVisibility(View.VISIBLE);
			mViewNumSelected.setVisibility(View.VISIBLE);
			mLayoutSessionOptions.setVisibility(View.VISIBLE);
		} else
		{
			mSessionItemsAdapter.setInEditMode(false);
			mViewTitle.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the icon's space in the layout when the list is
			// empty.
			mViewEditGallery.setVisibility(mSessionItems.size() > 0 ? View.VISIBLE : View.INVISIBLE);
			mViewCancelEdit.setVisibility(View.GONE);
			mViewNumSelected.setVisibility(View.GONE);
			mLayoutSessionOptions.setVisibility(View.GONE);
			mSessionItemsAdapter.clearAllSelected();
		}

		updateNumSelected();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Session updated
		if (requestCode == REQUEST_SESSION_UPDATE)
		{
			if (data != null)
			{
				int sessionId = data.getIntExtra("session_id", -1);
				if (sessionId >= 0)
				{
					refreshSessionInList(sessionId);
				}
			}
		}
	}

	/**
	 * For a listed session, the row's session is reloaded from the database. If the database no
	 * longer has it, the row is removed. For example, with session id 7 at index 2,
	 * getSrmSession(7) returning null removes item 2 and notifies only that position. An id not in
	 * the list triggers a full rebuild. A negative id is ignored.
	 */
	private void refreshSessionInList(int sessionId)
	{
		if (sessionId >= 0)
		{
			int index = getSessionIndex(sessionId);
			if (index >= 0)
			{
				// This refreshes mSessions, while mSessionItems changes only at the given index.
				refreshSessions();
				SrmSession session = mDbManager.getSrmSession(sessionId);
				if (session != null)
				{
					// Update changed row
					mSessionItems.get(index).mSession = session;
					mSessionItemsAdapter.notifyItemChanged(index);
				} else
				{
					// Remove deleted row
					mSessionItems.remove(index);
					mSessionItemsAdapter.notifyItemRemoved(index);
				}
			} else
			{
				// Session not in list, refresh all data
				refreshSessionItems();
				mSessionItemsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Scans every item and keeps the last match. Returns -1 when no item has the id.
	 */
	private int getSessionIndex(int sessionId)
	{
		int index = -1;
		for (int i = 0; i < mSessionItems.size(); i++)
		{
			if (mSessionItems.get(i).mSession.getId() == sessionId)
			{
				index = i;
			}
		}
		return index;
	}

	@Override
	public boolean canGoBack()
	{
		// If not in edit mode, go back is allowed
		if (isInEditMode())
		{
			// In edit mode, back only returns to non edit mode
			setEditMode(false);
			// Returning false makes the first back press leave edit mode instead of leaving the
			// screen.
			return false;
		} else
		{
			return true;
		}
	}
	
	public boolean isInEditMode()
	{
		// Before onCreateView builds the adapter, the fragment counts as not in edit mode.
		if (mSessionItemsAdapter != null)
		{
			return mSessionItemsAdapter.isInEditMode();
		} else
		{
			return false;
		}
	}

	/**
	 * Creates a new GalleryFragment instance
	 */
	public static GalleryFragment newInstance()
	{
		// The bundle is empty, so onCreateView finds no session_id and opens no session on start.
		Bundle args = new Bundle();
		GalleryFragment fragment = new GalleryFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
