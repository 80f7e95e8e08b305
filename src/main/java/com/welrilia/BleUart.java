package com.welrilia;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A serial (UART) link to a Bluetooth Low Energy module. Events come back through a BrspCallback.
 */
public interface BleUart {

    /**
     * The mode of the serial link; 0 is the data mode.
     */
    int getBrspMode();

    /**
     * The RSSI from the last readRssi() answer, 0 before one arrives.
     */
    int getLastRssi();

    /**
     * One of BluetoothProfile.STATE_*.
     */
    int getConnectionState();

    /**
     * 0 while initializing, 1 once ready to read and write.
     */
    int getBrspState();

    /**
     * The connected device, or null.
     */
    BluetoothDevice getDevice();

    /**
     * Takes every received byte; null when there is none.
     */
    byte[] readBytes();

    /**
     * Takes up to numOfBytes received bytes; null when there is none.
     */
    byte[] readBytes(int numOfBytes);

    /**
     * Queues bytes to send; the link must be ready.
     */
    void writeBytes(byte[] bytes);

    boolean connect(Context context, BluetoothDevice device);

    void disconnect();

    /**
     * Asks for the RSSI; the answer comes through BrspCallback.onRssiUpdate.
     */
    void readRssi();

    void close();
}
