/*
 * Four outcomes a request can report, including waiting in a queue and finding the queue empty.
 */
package com.brimelin.srmapp.ble.types;

public enum BleRequestResult {
    SUCCESS,
    WAIT_IN_QUEUE,
    FAILED,
    EMPTY_QUEUE
}
