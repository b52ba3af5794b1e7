/*
 * Shows sessions as rows, each with a name, a date, a sync-state badge, an edit-mode checkbox and
 * a nested horizontal RecordingItemAdapter of that session's recordings. Each bind queries
 * DatabaseManager for the session's recordings and derives the badge from their states. It then
 * builds fresh SrmRecordingItem wrappers whose selection flags copy the SrmSessionItem's list of
 * selected recording ids. That id list is the lasting selection state; the wrappers are rebuilt on
 * every bind and only mirror it. Row clicks, checkbox changes and recording taps all go to one
 * SessionItemListener. The listener receives the view holders so it can call toggleRecording or
 * setAllSelected back on them.
 */
package com.brimelin.srmapp.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.recording.SessionHelper;
import com.brimelin.srmapp.utils.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SessionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;

    /**
     * Shared with the owner by reference; the adapter never adds or removes sessions.
     */
    private final ArrayList<SrmSessionItem> mData;

    private final SessionItemListener mListener;

    private boolean mInEditMode = false;

    public SessionItemAdapter(Context context, ArrayList<SrmSessionItem> data, SessionItemListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    public boolean isInEditMode() {
        return mInEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        mInEditMode = inEditMode;
        notifyDataSetChanged();
    }

    /**
     * Only the id lists are emptied; recording wrappers in visible rows keep their flags until the
     * rows are bound again.
     */
    public void clearAllSelected() {
        for (SrmSessionItem sessionItem : mData) {
            sessionItem.getSelected().clear();
        }
    }

    /**
     * Sums the selected ids across all sessions, e.g. two sessions with 2 and 3 selected
     * recordings give 5.
     */
    public int getNumSelected() {
        int numSelected = 0;
        for (SrmSessionItem sessionItem : mData) {
            numSelected += sessionItem.getSelected().size();
        }
        return numSelected;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_session, parent, false);
        // Each holder builds its nested recordings adapter once here; later binds only swap its
        // contents.
        return new SessionItemViewHolder(mContext, v, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final SrmSessionItem sessionItem = mData.get(position);
        SrmSession session = sessionItem.mSession;

        final SessionItemViewHolder viewHolder = (SessionItemViewHolder) holder;
        viewHolder.setSrmSessionItem(sessionItem);
        viewHolder.setName(SessionHelper.getSessionName(mContext, session));
        viewHolder.setDate(session.getDateAdded());

        viewHolder.mLayoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionItemAdapter.this.onItemClick(sessionItem);
            }
        });

        // In edit mode a long press also reports the session as checked, after onSessionLongClick
        // has run.
        viewHolder.mLayoutRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SessionItemAdapter.this.onItemLongClick(sessionItem);
                if (SessionItemAdapter.this.mInEditMode) {
                    mListener.onSessionCheckedChanged(viewHolder, true);
                }
                return true;
            }
        });

        // The database is queried on every bind, on the calling thread.
        ArrayList<SrmRecording> srmRecordings = DatabaseManager.getInstance(mContext).getSrmRecordings(session.getId());
        // Sessions that are neither FINISHED nor DATA_DISCARDED keep DATA_UNAVAILABLE, which
        // setState shows with the unsynced badge.
        RecordingState state = RecordingState.DATA_UNAVAILABLE;

        SessionState sessionState = session.getStateEnum();
        if (sessionState == SessionState.FINISHED || sessionState == SessionState.DATA_DISCARDED) {
            // A session's state is that of its first recording that is not SYNCED,
            // or SYNCED if there is no such recording.
            state = RecordingState.SYNCED;

            // For example, recordings in states SYNCED, INCOMPLETE, SYNCED give INCOMPLETE, and a
            // session with no recordings stays SYNCED.
            for (SrmRecording recording : srmRecordings) {
                RecordingState recordingState = recording.getStateEnum();
                if (recordingState != RecordingState.SYNCED) {
                    state = recordingState;
                    break;
                }
            }
        }

        ArrayList<SrmRecordingItem> recordingItems = new ArrayList<>();
        for (SrmRecording recording : srmRecordings) {
            SrmRecordingItem recordingItem = new SrmRecordingItem(recording);
            // The wrapper's flag is copied from the session item's id list, so selection survives
            // the wrappers being rebuilt.
            final boolean recordingIsSelected = sessionItem.getSelected().contains(recording.getId());
            recordingItem.mIsSelected = recordingIsSelected;

            recordingItems.add(recordingItem);
        }

        // Order matters: setCheckedListener compares the selected count with the recording list
        // that setRecordings fills, and both rely on the session item set above.
        viewHolder.setState(mContext, state);
        // The holder passes itself so nested recording taps can report which session row they came
        // from.
        viewHolder.setRecordings(recordingItems, viewHolder);
        viewHolder.setInEditMode(mInEditMode);
        viewHolder.setCheckedListener(mListener, viewHolder);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void onItemClick(SrmSessionItem item) {
        if (mListener != null) {
            mListener.onSessionClick(item);
        }
    }

    private void onItemLongClick(SrmSessionItem item) {
        if (mListener != null) {
            mListener.onSessionLongClick(item);
        }
    }

    public static class SessionItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Public so the outer adapter can attach the row click listeners directly.
         */
        public RelativeLayout mLayoutRoot;

        private SrmSessionItem mSrmSessionItem;

        private TextView mViewName;

        private TextView mViewDate;

        private ImageView nViewArrow;

        private TextView mViewState;

        private CheckBox mViewCheckBox;

        /**
         * This list object lasts for the holder's lifetime and is handed to the nested adapter, so
         * setRecordings replaces its contents rather than the list itself.
         */
        private ArrayList<SrmRecordingItem> mRecordingItems = new ArrayList<>();

        private RecordingItemAdapter mRecordingsAdapter;

        private RecyclerView mRecyclerRecordings;

        private SessionItemListener mListener;

        public SessionItemViewHolder(Context context, View view, SessionItemListener listener) {
            super(view);

            mLayoutRoot = view.findViewById(R.id.layout_item_session);
            mViewName = view.findViewById(R.id.text_session_name);
            mViewDate = view.findViewById(R.id.text_session_date);
            nViewArrow = view.findViewById(R.id.img_session_arrow);
            mViewState = view.findViewById(R.id.text_session_state);
            mViewCheckBox = view.findViewById(R.id.cbx_select_session);

            mListener = listener;

            // Set up recordings recycler view
            mRecordingsAdapter = new RecordingItemAdapter(context, mRecordingItems, null);
            // getDimension gives the cell size already converted to pixels.
            mRecordingsAdapter.setCellSizeInPx(context.getResources().getDimension(R.dimen.gallery_cell_size));
            mRecyclerRecordings = (RecyclerView) view.findViewById(R.id.recycler_recordings);
            mRecyclerRecordings.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            mRecyclerRecordings.setHasFixedSize(true);
            mRecyclerRecordings.setAdapter(mRecordingsAdapter);
        }

        public SrmSessionItem getSessionItem() {
            return mSrmSessionItem;
        }

        public void setSrmSessionItem(SrmSessionItem sessionItem) {
            mSrmSessionItem = sessionItem;
        }

        public void setName(String name) {
            mViewName.setText(name);
        }

        public void setDate(Date date) {
            // With a null date the text view keeps whatever it showed before.
            if (date != null) {
                // Dates are shown like "May 24, 2019" (in the user's locale)
                String localDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
                mViewDate.setText(StringUtils.capitalize(localDate));
            }
        }

        public void setState(Context context, RecordingState state) {
            mViewState.setAllCaps(true);
            switch (state) {
                case SYNCED:
                    mViewState.setText(R.string.session_state_synced);
                    mViewState.setBackground(context.getDrawable(R.drawable.shape_state_synced));
                    break;
                case INCOMPLETE:
                    mViewState.setText(R.string.incomplete);
                    mViewState.setBackground(context.getDrawable(R.drawable.shape_state_synced));
                    break;
                // Every other state, including DATA_UNAVAILABLE, falls back to the unsynced text
                // and background.
                default:
                    mViewState.setText(R.string.session_state_unsynced);
                    mViewState.setBackground(context.getDrawable(R.drawable.shape_state_unsynced));
                    break;
            }
        }

        public void setRecordings(ArrayList<SrmRecordingItem> recordingItems, final SessionItemViewHolder sessionViewHolder) {
            mRecordingItems.clear();
            mRecordingItems.addAll(recordingItems);

            // A new listener is set on each bind, so nested taps are reported with the row this
            // holder currently shows.
            mRecordingsAdapter.setListener(new RecordingItemAdapter.RecordingItemListener() {
                @Override
                public void onRecordingItemClicked(RecordingItemAdapter.RecordingItemViewHolder holder) {
                    if (mListener != null) {
                        mListener.onRecordingClick(sessionViewHolder, holder);
                    }
                }

                @Override
                public void onRecordingItemLongClicked(RecordingItemAdapter.RecordingItemViewHolder holder) {
                    if (mListener != null) {
                        mListener.onRecordingLongClick(sessionViewHolder, holder);
                    }
                }
            });
            // The list was changed in place, so the nested adapter must be told to redraw.
            mRecordingsAdapter.notifyDataSetChanged();
        }

        public void setInEditMode(boolean inEditMode) {
            if (inEditMode) {
                // INVISIBLE rather than GONE keeps the row layout from shifting when edit mode
                // toggles.
                nViewArrow.setVisibility(View.INVISIBLE);
                mViewCheckBox.setVisibility(View.VISIBLE);
            } else {
                nViewArrow.setVisibility(View.VISIBLE);
                mViewCheckBox.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Updates both the session's id list and the nested wrappers, but redraws neither the
         * cells nor the checkbox.
         */
        public void setAllSelected(boolean selected) {
            for (SrmRecordingItem item : mRecordingItems) {
                if (selected) mSrmSessionItem.selectRecording(item.mRecording.getId());
                else mSrmSessionItem.deselectRecording(item.mRecording.getId());
            }

            mRecordingsAdapter.setAllSelected(selected);
        }

        public void setCheckedListener(final SessionItemListener listener, final SessionItemViewHolder viewHolder) {
            // Counts decide the box: 3 selected ids for 3 recordings check it, 2 of 3 leave it
            // unchecked, and 0 of 0 checks it. setChecked runs before the new listener is
            // attached, so the old one ignores this change and the tag is always set before the
            // listener reads it.
            setChecked(mSrmSessionItem.getSelected().size() == mRecordingItems.size());
            mViewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // onCheckedChanged also fires when the checked state is set from code,
                    // so the tag tells whether the change should be propagated
                    if ((boolean) compoundButton.getTag()) {
                        // A user tap selects or clears every recording wrapper and redraws; the
                        // session item's id list is not changed here, so the listener gets the
                        // holder and the new state.
                        mRecordingsAdapter.setAllSelected(checked);
                        mRecordingsAdapter.notifyDataSetChanged();
                        listener.onSessionCheckedChanged(viewHolder, checked);
                    }
                }
            });
        }

        /**
         * Flips one recording in both the session item's id list and its wrapper so the two stay
         * in step.
         */
        public void toggleRecording(RecordingItemAdapter.RecordingItemViewHolder recordingViewHolder) {
            SrmRecordingItem recordingItem = recordingViewHolder.getRecordingItem();

            final int recordingId = recordingItem.mRecording.getId();
            if (mSrmSessionItem.isRecordingSelected(recordingId)) {
                mSrmSessionItem.deselectRecording(recordingId);
                recordingItem.mIsSelected = false;
            } else {
                mSrmSessionItem.selectRecording(recordingId);
                recordingItem.mIsSelected = true;
            }

            // setChecked keeps this checkbox sync from firing the select-all path in
            // onCheckedChanged.
            if (mSrmSessionItem.getSelected().size() == mRecordingItems.size()) setChecked(true);
            else setChecked(false);

            // Only the tapped cell is redrawn, which updates its selection overlay.
            notifyRecording(recordingViewHolder.getAdapterPosition());
        }

        private void setChecked(boolean checked) {
            // The tag brackets setChecked so onCheckedChanged can tell a change made in code from
            // a user tap.
            mViewCheckBox.setTag(false); // stop updating in onCheckedChanged
            mViewCheckBox.setChecked(checked);
            mViewCheckBox.setTag(true); // propagate updates in onCheckedChanged
        }

        public void notifyRecording(int position) {
            if (mRecordingsAdapter != null) mRecordingsAdapter.notifyItemChanged(position);
        }
    }

    public interface SessionItemListener {
        void onSessionClick(SrmSessionItem sessionItem);
        void onSessionLongClick(SrmSessionItem sessionItem);

        /**
         * Fired when a row's checkbox is tapped and when a long press happens in edit mode.
         */
        void onSessionCheckedChanged(SessionItemViewHolder holder, boolean checked);

        void onRecordingClick(SessionItemViewHolder sessionViewHolder, RecordingItemAdapter.RecordingItemViewHolder holder);
        void onRecordingLongClick(SessionItemViewHolder sessionViewHolder, RecordingItemAdapter.RecordingItemViewHolder holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }
}
