package com.welrilia;

/**
 * Events of a BleUart link, called on the Bluetooth threads.
 */
public interface BrspCallback {

    /**
     * The connection state (BleUart.getConnectionState()) may have changed.
     */
    void onConnectionStateChanged(BleUart uart);

    /**
     * The link became ready (getBrspState() 1) or stopped being ready (0).
     */
    void onBrspStateChanged(BleUart uart);

    /**
     * The link's mode was set, at the end of its initialization.
     */
    void onBrspModeChanged(BleUart uart);

    /**
     * A new RSSI is in getLastRssi().
     */
    void onRssiUpdate(BleUart uart);

    /**
     * Received bytes wait in the input buffer for readBytes().
     */
    void onDataReceived(BleUart uart);

    /**
     * The output buffer started or finished sending.
     */
    void onSendingStateChanged(BleUart uart);

    void onError(BleUart uart, Exception e);
}
