/*
 * Callbacks that ask the user interface to show one of six SRM dialogs, some of them carrying a
 * flag or a session count.
 */
package com.brimelin.srmapp.srm.listener;

public interface UserInteractionListener {
    void onShowSingleUserDialog();

    void onShowResetSrmDialog();

    void onShowIdleWithSessionsDialog(boolean isRecorderExpected);

    void onShowJoinSessionsDialog(int numSessions);

    void onShowRecoveryDialog(boolean resolveRecordingFailedEvent);

    void onShowSyncActiveSession();
}
