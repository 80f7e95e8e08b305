/*
 * Holds one device, either found by a scan or loaded from storage. Built from a Bluetooth device,
 * it copies the address and name and derives a serial number from the name. Built from stored
 * data, it carries only the serial number and description, so the address and name stay empty and
 * the Bluetooth device stays null. Callers set the signal strength and firmware version later.
 */
package com.calrevia.smart.device;

import android.bluetooth.BluetoothDevice;

public class Device {
    private static final String logFilename = "NavinaSmartLog.txt";

    private BluetoothDevice bluetoothDevice = null;
    private String address = "";
    private String name = "";
    private int rssi = 0;
    private String serialNumber="";
    private String description="";
    private String ecuVersion = "";

    public Device (BluetoothDevice device) {
        bluetoothDevice = device;
        address = device.getAddress();
        name = device.getName();
        serialNumber = extractSerialNumber(name);
    }

    public Device(String serialNbr, String descr) {
        serialNumber = serialNbr;
        description = descr;
    }

    /**
     * Returns the piece after the first separator, which is a hyphen if the name has one and
     * otherwise the fixed name marker; for example "X-123" gives "123" and "X-1-2" gives "1". A
     * name with no separator, or one ending in it such as "X-", gives an empty result, because
     * split drops trailing empty pieces. name must not be null.
     */
    public static String extractSerialNumber(String name) {
        String serialNumber = "";
        String[] pieces;
        if (name.contains("-")) {
            pieces = name.split("-");
        } else {
            pieces = name.split("Navin");
        }
        if (pieces.length > 1) {
            serialNumber = pieces[1];
        }
        return serialNumber;
    }

    public String getAddress(){
        return address;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return name;
    }

    public BluetoothDevice getBluetoothDevice () {
        return bluetoothDevice;
    }
    public void setRssi(int rssi){
        this.rssi = rssi;
    }
    public int getRssi(){
        return rssi;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public String getDescription() {
        return description;
    }
    public String getEcuVersion() { return ecuVersion; }
    public void setEcuVersion(String version) { ecuVersion = version; }


    public static String getLogFilename() {
        return logFilename;
    }

    public String toString() {
        return "Name: " + name + ", Address: " + address + ", RSSI: " + rssi + ", serialNbr: " + serialNumber + ", descr: " + description;
    }

}
