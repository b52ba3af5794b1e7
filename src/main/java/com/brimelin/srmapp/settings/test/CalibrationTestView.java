/*
 * Renders one calibration test as a single line of text: its RSSI threshold, every audio offset
 * stored for that test, and their mean. Each bind looks the offsets up through the test database
 * singleton, so the text shows what the database holds at bind time. The listener interface at the
 * end is what the adapter calls when a row is tapped.
 */
package com.brimelin.srmapp.settings.test;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.test.TestAudioOffset;
import com.brimelin.srmapp.datamodel.test.TestCalibration;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CalibrationTestView extends RecyclerView.ViewHolder {
    private Context mContext;
    private View mView;
    private TestCalibration mTest;

    public CalibrationTestView(Context context, View v) {
        super(v);
        mContext = context;
        mView = v;
    }

    public void onBindViewHolder(TestCalibration item) {
        mTest = item;

        // "#.##" keeps at most two decimals and drops trailing zeros, so 1.50 shows as 1.5 and
        // 2.456 as 2.46.
        DecimalFormat df = new DecimalFormat("#.##");

        TestDatabaseManager tdbm = TestDatabaseManager.getInstance(mContext);
        ArrayList<TestAudioOffset> audioOffsetTests = tdbm.getAudioOffsetTests(item.getId());

        String audioOffsetsString = "";
        // This holds the running sum during the loop and becomes the mean only after it; with a
        // null or empty list it stays 0, so Avg shows 0.
        double audioOffsetSum = 0;
        if (audioOffsetTests != null) {
            for (int i = 0; i < audioOffsetTests.size(); i++) {
                TestAudioOffset temp = audioOffsetTests.get(i);
                audioOffsetsString += df.format(temp.getAudioOffset());
                audioOffsetSum += temp.getAudioOffset();

                // The separator goes after every offset but the last, so offsets 10 and 15 give
                // "10, 15" and an Avg of 12.5.
                if (i < audioOffsetTests.size() - 1) {
                    audioOffsetsString += ", ";
                }
            }
            if (!audioOffsetTests.isEmpty()) {
                audioOffsetSum = audioOffsetSum / audioOffsetTests.size();
            }
        }

        String audioOffsetString = df.format(audioOffsetSum);

        final TextView testTextView = mView.findViewById(R.id.text_calibration_values);
        testTextView.setText("Rssi threshold: " + item.getRssiThreshold() + " | Audio offsets: " + audioOffsetsString + " | Avg: " + audioOffsetString);
    }

    public interface CalibrationTestListener {
        void onTestClick(TestCalibration item);
    }
}
