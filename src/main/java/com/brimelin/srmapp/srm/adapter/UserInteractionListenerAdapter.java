/*
 * Implements every UserInteractionListener callback as an empty method. A subclass can then
 * override only the dialogs it handles, and the other calls are ignored.
 */
package com.brimelin.srmapp.srm.adapter;

import com.brimelin.srmapp.srm.listener.UserInteractionListener;

public class UserInteractionListenerAdapter implements UserInteractionListener {

    @Override
    public void onShowSingleUserDialog() {

    }

    @Override
    public void onShowResetSrmDialog() {

    }

    @Override
    public void onShowIdleWithSessionsDialog(boolean isRecorderExpected) {

    }

    @Override
    public void onShowJoinSessionsDialog(int numSessions) {

    }

    @Override
    public void onShowRecoveryDialog(boolean isFirstTimeSyncSRM) {

    }

    @Override
    public void onShowSyncActiveSession() {

    }
}
