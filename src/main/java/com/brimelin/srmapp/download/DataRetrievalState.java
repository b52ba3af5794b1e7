package com.brimelin.srmapp.download;

/**
 * Steps of data retrieval, from idle through two Wi-Fi requests to in progress.
 */
public enum DataRetrievalState {
    IDLE,
    DATA_REQUESTED,
    WIFI_ENABLE_REQUESTED,
    WIFI_CONNECT_REQUESTED,
    IN_PROGRESS
}
