/*
 * Finds nearby devices over Bluetooth Low Energy and keeps a table of stored devices. init checks
 * for BLE support and caches the adapter. startDiscovery starts a scan whose callback passes each
 * result with a matching name to addDevice, which adds new addresses or refreshes known ones;
 * stopDiscovery ends that scan. writeDevice and readDevices save and load serial number and
 * description through the shared DataManager. The synchronized methods share the instance's lock
 * with the scan callbacks.
 */
package com.calrevia.smart.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DeviceManager {
    public enum Status { Idle, BluetoothEnableError, BluetoothDisabled, BluetoothLowEnergyNotSupported, IsDiscovering}
    /**
     * The enum names serve, through toString, as the column names of the devices table.
     */
    public enum DeviceKey { serial, description }

    private final String CLASS_NAME = this.getClass().getName();
    private static DeviceManager instance = null;
    /**
     * Static but assigned in every constructor call, so the DataManager comes from the context of
     * the most recently constructed instance.
     */
    private static DataManager dm;

    private Status status = null;
    private ArrayList<Device> devices = null;
    /**
     * Address-keyed index of found devices. It is emptied at each startDiscovery while the devices
     * list is kept, so the two can differ.
     */
    private HashMap<String, Device>	deviceMap = null;
    /**
     * Non-null while an LE scan started here is running; used both to stop that scan and to avoid
     * starting a second one.
     */
    private ScanCallback bleScanCallback;

    private BluetoothAdapter bluetoothAdapter = null;

    private Context context = null;


    /**
     * Creates the shared instance on the first call using that call's context; contexts passed in
     * later calls are ignored.
     */
    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * Public, so instances other than the shared one can be created; each one reassigns the static
     * DataManager.
     */
    public DeviceManager(Context context) {
        this.context = context;
        dm = DataManager.getInstance(context);
        devices = new ArrayList<Device>();
        deviceMap = new HashMap();
        status = Status.Idle;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Status stays Idle when BLE is supported and Bluetooth is on; otherwise it names the first
     * failing check. readDevices runs first, but its result is not kept here because it returns a
     * new list.
     */
    public synchronized void init() {
        status = Status.Idle;

        // Read stored remembered devices
        readDevices();

        // Make sure the devices supports bluetooth low energy (BLE) scanning
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            status = Status.BluetoothLowEnergyNotSupported;
        } else {
            // Init bluetooth
            BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

            // The adapter is fetched only once and reused by later calls.
            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (bluetoothAdapter== null) {
                // Bluetooth is not supported
                status = Status.BluetoothEnableError;
            } else if (!bluetoothAdapter.isEnabled()) {
                // Bluetooth is disabled
                status = Status.BluetoothDisabled;
            }
        }
    }

    public synchronized void startDiscovery() {
        status = Status.Idle;

        // Clear previously found device map
        deviceMap.clear();

        // Init bluetooth
        if(bluetoothAdapter == null){
            init();
        }

        if(bluetoothAdapter == null){
            status = Status.BluetoothEnableError;
        } else if (!bluetoothAdapter.isEnabled()) {
            status = Status.BluetoothDisabled;
        } else {
            // If a scan is already running (a classic discovery, or an LE scan whose callback is
            // kept) none is started, yet status still becomes IsDiscovering.
            if(!bluetoothAdapter.isDiscovering() && bleScanCallback == null){
                Debug.Log(CLASS_NAME, "startDiscovery: Starting scan on thread id:" + android.os.Process.myTid());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<ScanFilter> filterList = new ArrayList<>();
                    // An empty filter matches every advertiser; names are filtered in the callback
                    // instead.
                    ScanFilter scanFilter = new ScanFilter.Builder().build();
                    filterList.add(scanFilter);

                    ScanSettings.Builder settingsbuilder = new ScanSettings.Builder();
                    settingsbuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    // Low latency with a report delay of zero delivers each result at once through
                    // onScanResult rather than in batches.
                    settingsbuilder.setReportDelay(0L);

                    // The callback is kept in a field so stopDiscovery passes the same object to
                    // stopScan.
                    bluetoothAdapter.getBluetoothLeScanner().startScan(filterList, settingsbuilder.build() ,bleScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            BluetoothDevice dev = result.getDevice();
                            // Results without a name are skipped, since the name must contain the
                            // fixed marker and supplies the serial number.
                            if (dev!=null) {
                                if (dev.getName() != null) {
                                    if (dev.getName().contains("Navin")) {
                                        addDevice(dev, result.getRssi());
                                    }
                                }
                            }

                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            // Batch results are not processed; with a report delay of zero,
                            // results arrive one at a time.
                            super.onBatchScanResults(results);
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // The failure only reaches the superclass, and bleScanCallback stays
                            // set, so startDiscovery starts no new scan until stopDiscovery clears
                            // it.
                            super.onScanFailed(errorCode);
                        }
                    });
                } else {    // android version less than L
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }

            status = Status.IsDiscovering;
        }


    }

    /**
     * With no adapter, it reports BluetoothEnableError and stops nothing; otherwise status returns
     * to Idle.
     */
    public synchronized void stopDiscovery(){
        if(bluetoothAdapter == null){
            status = Status.BluetoothEnableError;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With Bluetooth off there is no scanner, and its scans have ended.
                if (bluetoothAdapter.getBluetoothLeScanner() != null) bluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
                // Cleared even when there was no scanner, so the next startDiscovery can start a
                // fresh scan.
                bleScanCallback = null;
            } else {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            status = Status.Idle;
        }
    }

    /**
     * Scan callback for platforms older than Lollipop; the same object is passed to startLeScan
     * and stopLeScan so the right scan is stopped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String deviceName = device.getName();

                    if (deviceName!=null) {
                        if (deviceName.contains("Navin")) {

                            addDevice(device, rssi);

                        }
                    }
                }
            };

    /**
     * Matches devices by Bluetooth address. An unknown address gets a new Device in both the list
     * and the map; a known one only has its name and RSSI refreshed, and its serial number keeps
     * the value taken from the first name.
     */
    private synchronized void addDevice(BluetoothDevice dev, int rssi) {
        Device knownDevice;

        if ((knownDevice = getDevice(dev.getAddress()))==null) {
            Debug.Log(CLASS_NAME, "addDevice: Scan found device " + dev.getAddress() + ", " + dev.getName());
            Device newDevice = new Device(dev);
            newDevice.setRssi(rssi);
            devices.add(newDevice);
            deviceMap.put(newDevice.getAddress(),newDevice);
        }
        else {
            knownDevice.setName(dev.getName());
            knownDevice.setRssi(rssi);
        }
    }

    /**
     * Searches the found list linearly rather than the map, so a device from an earlier scan is
     * still recognised after the map is cleared; returns null when nothing matches.
     */
    private synchronized Device getDevice(String address) {
        Device device = null;

        for (Iterator<Device> i = devices.iterator(); i.hasNext(); ) {
            Device tmp_dev = i.next();
            String tmp_address = tmp_dev.getAddress();

            if (tmp_address.equals(address)) {
                device = tmp_dev;
                break;
            }
        }
        return device;
    }

    /**
     * Returns the live list itself, which the scan callbacks keep adding to.
     */
    public synchronized ArrayList<Device> getFoundDevices(){
        return devices;
    }

    /**
     * Clears only the list; the address map keeps its entries until the next startDiscovery.
     */
    public synchronized void clearFoundDevices() { devices.clear(); }

    /**
     * Upserts by serial number: it updates the description in rows with that serial and inserts a
     * new row only when the update reports no rows changed. Returns false if the insert returns -1
     * or a SQLiteException is caught.
     */
    public synchronized boolean writeDevice(Device dev){
        boolean ret_val = true;
        SQLiteDatabase db = null;
        ContentValues values = null;

        String serialNbr = dev.getSerialNumber();

        Debug.Log(CLASS_NAME, "writeDevice: deviceName=" + dev.getName());

        try {
            db = dm.getDbHelper().getDb();
            String whereClause = DeviceKey.serial.toString() + " = ?";
            values = new ContentValues();
            values.put(DeviceKey.serial.toString(), serialNbr);
            values.put(DeviceKey.description.toString(), dev.getDescription());
            Debug.Log(CLASS_NAME, "writeDevice: serialNbr=" + serialNbr);
            int nrUpdatedRecords = dm.update(db, "devices", values, whereClause, new String[] { serialNbr });
            if (nrUpdatedRecords <= 0) {
                long recordId = dm.insert(db, "devices", values);
                if (recordId == -1) {
                    Log.e(CLASS_NAME, "writeDevice: insert failed");
                    ret_val = false;
                }
            }
        } catch (SQLiteException e) {
            Log.e(CLASS_NAME, "writeDevice: SQLiteException");
            e.printStackTrace();
            ret_val = false;
        }
        return ret_val;
    }

    /**
     * Builds a fresh list with one Device per row, each holding only serial and description. The
     * local list shadows the field, so the found devices are untouched. Returns an empty list when
     * there is no cursor or no rows, and the rows read so far if an exception is caught.
     */
    public synchronized ArrayList<Device> readDevices() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        ArrayList<Device> devices = new ArrayList<Device>();

        try {
            db = dm.getDbHelper().getDb();
            cursor = dm.query(db, "devices", null, null, null, null, null, null);
            if (cursor!=null) {
                String deviceId = "";
                String description = "";
                if  (cursor.moveToFirst()) {
                    do {
                        deviceId = cursor.getString(cursor.getColumnIndex(DeviceKey.serial.toString()));
                        description = cursor.getString(cursor.getColumnIndex(DeviceKey.description.toString()));

                        devices.add(new Device(deviceId, description));
                        Debug.Log(CLASS_NAME, "readDevices: serialNbr=" + deviceId + ", descr=" + description);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Log.e(CLASS_NAME, "readDevices: SQLiteException");
            e.printStackTrace();
        }
        return devices;
    }

}
