/*
 * Shows a list of recordings as cells, each with a thumbnail, audio-only and no-audio icons, a
 * length label and a selection overlay, drawn from a shared list of SrmRecordingItem wrappers.
 * onBindViewHolder copies each item's recording fields into a RecordingItemViewHolder. It sends
 * clicks and long clicks to whichever RecordingItemListener is current, and setListener can swap
 * that listener at any time. Selection lives in each wrapper's mIsSelected flag, and
 * setAllSelected and getNumSelected walk the same list the adapter renders. setAllSelected does
 * not redraw, so callers notify the adapter afterwards.
 */
package com.brimelin.srmapp.gallery;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.utils.DateHelper;

import java.util.ArrayList;

public class RecordingItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;

    /**
     * The list is held by reference and not copied, so the owner's changes appear after a notify
     * call; the adapter itself never adds or removes entries.
     */
    private final ArrayList<SrmRecordingItem> mData;

    private RecordingItemListener mListener;

    /**
     * Zero keeps the layout's own cell size; only values above zero are applied in
     * onCreateViewHolder, truncated to int, e.g. 120.7 becomes 120. Holders that already exist
     * keep the size they were created with.
     */
    private float mCellSizeInPx = 0;

    /**
     * Only isInEditMode reads this; binding does not depend on it.
     */
    private boolean mInEditMode = false;

    public RecordingItemAdapter(Context context, ArrayList<SrmRecordingItem> data, RecordingItemListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    public void setCellSizeInPx(float cellSizeInPx) {
        mCellSizeInPx = cellSizeInPx;
    }

    public void setListener(RecordingItemListener listener) {
        mListener = listener;
    }

    public boolean isInEditMode() {
        return mInEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        mInEditMode = inEditMode;
        // Rebinding every row lets the visible cells pick up the new mode.
        notifyDataSetChanged();
    }

    /**
     * Only the flags change; visible overlays stay as they are until the adapter is notified.
     */
    public void setAllSelected(boolean selected) {
        for (SrmRecordingItem item : mData) {
            item.mIsSelected = selected;
        }
    }

    public int getNumSelected() {
        int numSelected = 0;
        for (SrmRecordingItem item : mData) {
            if (item.mIsSelected) numSelected++;
        }
        return numSelected;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View group = inflater.inflate(R.layout.item_recording, parent, false);

        if (mCellSizeInPx > 0) {
            // Inflating with the parent but without attaching gives the view layout params
            // generated by the RecyclerView, which is why this cast holds.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) group.getLayoutParams();
            params.width = (int) mCellSizeInPx;
            params.height = (int) mCellSizeInPx;
            group.setLayoutParams(params);
        }

        return new RecordingItemViewHolder(group);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SrmRecordingItem item = mData.get(position);
        SrmRecording recording = item.mRecording;

        final RecordingItemViewHolder viewHolder = (RecordingItemViewHolder) holder;
        // The holder keeps its item so a listener can tell which recording was tapped from the
        // holder alone.
        viewHolder.setRecordingItem(item);

        viewHolder.setThumb(mContext, recording.getVideoPathThumb());
        viewHolder.showAudioOnly(recording.getRecordingTypeEnum() == RecordingType.AUDIO);
        viewHolder.showNoAudioIcon(!recording.isPlayable());
        viewHolder.setTime(recording.getRecordingLengthMs());

        // Listeners are replaced on every bind and call through onItemClicked, so a tap reaches
        // the listener that is set at tap time, not the one set at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(viewHolder);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RecordingItemAdapter.this.onItemLongClicked(viewHolder);
                // Returning true consumes the long press so it is not also delivered as a click.
                return true;
            }
        });

        // The overlay is set on every bind so a recycled holder does not keep the previous item's
        // selection.
        viewHolder.setSelected(item.mIsSelected);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void onItemClicked(RecordingItemViewHolder holder) {
        // With no listener set, taps are ignored.
        if (mListener != null) mListener.onRecordingItemClicked(holder);
    }

    private void onItemLongClicked(RecordingItemViewHolder holder) {
        if (mListener != null) mListener.onRecordingItemLongClicked(holder);
    }

    public static class RecordingItemViewHolder extends RecyclerView.ViewHolder {

        private SrmRecordingItem mRecordingItem;

        private ImageView mThumb;

        private ImageView mAudioOnly;

        private ImageView mNoAudio;

        private TextView mTime;

        private RelativeLayout mLayoutSelected;

        public RecordingItemViewHolder(View view) {
            super(view);
            mThumb = view.findViewById(R.id.img_recording_thumb);
            mAudioOnly = view.findViewById(R.id.img_audio_only);
            mNoAudio = view.findViewById(R.id.img_no_srm_audio);
            mTime = view.findViewById(R.id.text_recording_time);

            mLayoutSelected = view.findViewById(R.id.layout_recording_selected);
        }

        public SrmRecordingItem getRecordingItem() {
            return mRecordingItem;
        }

        public void setRecordingItem(SrmRecordingItem recordingItem) {
            mRecordingItem = recordingItem;
        }

        public void setThumb(Context context, String path) {
            // Hiding first means a recycled cell whose new recording has no thumbnail path does
            // not show the old image; with a path, Glide loads it into this view.
            mThumb.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(path)) {
                mThumb.setVisibility(View.VISIBLE);
                Glide.with(context).load(path).into(mThumb);
            }
        }

        public void showAudioOnly(boolean showAudioOnly) {
            // INVISIBLE keeps the icon's space in the layout, unlike the GONE used for the
            // selection overlay.
            mAudioOnly.setVisibility(showAudioOnly ? View.VISIBLE : View.INVISIBLE);
        }

        public void showNoAudioIcon(boolean showNoAudioIcon) {
            mNoAudio.setVisibility(showNoAudioIcon ? View.VISIBLE : View.INVISIBLE);
        }

        public void setTime(long recordingLengthMs) {
            // Formatting of the millisecond length is left to DateHelper.
            mTime.setText(DateHelper.getTimeString(recordingLengthMs));
        }

        public void setSelected(boolean selected) {
            if (selected) mLayoutSelected.setVisibility(View.VISIBLE);
            else mLayoutSelected.setVisibility(View.GONE);
        }
    }

    public interface RecordingItemListener {
        void onRecordingItemClicked(RecordingItemViewHolder holder);
        void onRecordingItemLongClicked(RecordingItemViewHolder holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Every cell uses the same layout, so one view type is enough.
        return 0;
    }
}
