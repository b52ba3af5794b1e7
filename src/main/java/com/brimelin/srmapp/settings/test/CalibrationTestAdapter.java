/*
 * Feeds a list of TestCalibration records into a RecyclerView. Each row is inflated from one
 * layout into a CalibrationTestView holder, which renders the record, and a tap on the row passes
 * that record to the optional listener. The adapter keeps a reference to the caller's list rather
 * than a copy, so later changes to that list appear only after the RecyclerView is told to
 * refresh.
 */
package com.brimelin.srmapp.settings.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.test.TestCalibration;

import java.util.ArrayList;

public class CalibrationTestAdapter extends RecyclerView.Adapter<CalibrationTestView> {
    private final ArrayList<TestCalibration> mData;
    private final Context mContext;
    private final CalibrationTestView.CalibrationTestListener mListener;

    public CalibrationTestAdapter(Context context, ArrayList<TestCalibration> data, CalibrationTestView.CalibrationTestListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    @Override
    public CalibrationTestView onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_calibration_test, parent, false);
        // The holder gets the context given to the adapter, not the parent's, and uses it to reach
        // the test database while binding.
        return new CalibrationTestView(mContext, v);
    }

    @Override
    public void onBindViewHolder(CalibrationTestView holder, int position) {
        final TestCalibration item = mData.get(position);
        holder.onBindViewHolder(item);
        // The click listener is set again on every bind, so a recycled row reports the item it
        // shows now and not the one it held before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void onItemClick(TestCalibration item) {
        // With a null listener, taps on rows do nothing.
        if (mListener != null) {
            mListener.onTestClick(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
