/*
 * Callback run when the SRM's ready-to-record state changes.
 */
package com.brimelin.srmapp.srm.listener;

public interface ReadyToRecordListener {
    void onReadyToRecordChanged(boolean isReadyToRecord);
}
