package com.welrilia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.calrevia.smart.Debug;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Rn4870 implements BleUart {
    private final String TAG = "BLE-LIB." + Rn4870.class.getSimpleName();

    private static final UUID BLE_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID BLE_RX_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID BLE_TX_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private static final int CLOSE_GATT_AFTER_DELAY_MS = 100;
    private static final int DEFAULT_MTU = 27;
    private static final int MAX_MTU = 512;
    private static final int INIT_STEP_COUNT = 2;

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Initialization steps of the state machine.
     * Each step is higher than the last.  This is used to check if
     * the ble device is in proper state to continue its initialization.
     * <p>
     * _state is 0 while initializing and 1 once ready.
     */
    private int _initState = 0;
    private int _state = 0;

    private final BrspCallback _callback;
    private ArrayBlockingQueue<Byte> _inputBuffer;
    private ArrayBlockingQueue<Byte> _outputBuffer;
    private WeakReference<Context> _context;
    /**
     * 27 - 7 = 20 bytes per write until onMtuChanged reports a larger MTU.
     */
    private int _packetSize = DEFAULT_MTU - 7;

    private int _lastRssi;
    boolean _isClosing = false;

    private BluetoothGatt _gatt = null;
    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {

        /**
         * Callback indicating the connection state has been updated
         *
         * @param gatt     GATT client involved
         * @param status   status of the operation
         * @param newState New connection state
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            /* Print new state */
            Debug.Log(TAG, "onConnectionStateChange status:" + status + " getConnectionState:" + getConnectionState());

            // The state is read from BluetoothManager rather than from newState, so it reflects
            // the system's view at the time of the callback.
            int connectionState = getConnectionState();

            // Warn user about improper callback from Android.
            if (_isClosing && connectionState == BluetoothGatt.STATE_CONNECTED) {
                // Clearing the flag lets a later close() or disconnect() run again, while the
                // delayed close already scheduled still runs.
                _isClosing = false;
                sendError(new UnstableException("Internal Gatt Connection State changed to BluetoothGatt.STATE_CONNECTED after a disconnect sent.  Bluetooth may have become unstable!"));
                return;
            }

            switch (connectionState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery leads to onServicesDiscovered, which enables notifications
                    // and so starts the init sequence.
                    _gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Any disconnect drops the init progress, the ready state, the write in flight
                    // and the contents of both buffers.
                    init();
                    break;
                default:
                    // Hmm we probably shouldn't be here.
            }

            // Send device attached information to callback.
            _callback.onConnectionStateChanged(Rn4870.this);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "mtu size " + mtu + ", status=" + status);

            // Send data in packets of mtu - 7 bytes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // With the requested MTU of 512 this gives 505-byte packets, and the default MTU
                // of 27 gives 20.
                _packetSize = mtu - 7;
                Log.d(TAG, "packet size " + _packetSize);
            }

//            init sequence를 끝낸다.
            if (_initState < INIT_STEP_COUNT) {
                // Runs whether or not the MTU request succeeded. On failure _packetSize keeps its
                // previous value and init still completes.
                doNextInitStep();
            }
        }

        /**
         * Callback indicating that services have been discovered
         *
         * @param gatt   GATT client involved
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
         *               has been explored successfully.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Debug.Log(TAG, "onServicesDiscovered status:" + status);
            super.onServicesDiscovered(gatt, status);
            BluetoothGattService uartService = gatt.getService(BLE_SERVICE_UUID);

            if (uartService != null) {
                _gatt.setCharacteristicNotification(uartService.getCharacteristic(BLE_TX_UUID), true);

                // Enable the onCharacteristicChanged event
                BluetoothGattDescriptor descriptor = uartService.getCharacteristic(BLE_TX_UUID)
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                _gatt.writeDescriptor(descriptor);

            } else {
                sendError("Can't locate the BLE/UART service.");
            }
        }

        /**
         * Callback reporting the result of a descriptor read operation.
         *
         * @param gatt       GATT client involved
         * @param descriptor descriptor that was read from the associated
         *                   remote device.
         * @param status     {@link BluetoothGatt#GATT_SUCCESS} if the read operation
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Debug.Log(TAG, "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            /* Continue the init sequence */
            if (_initState < INIT_STEP_COUNT)
                doNextInitStep();
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        /**
         * Callback indicating the remote RSSI has been read.
         * <p>
         * -- Calling readRssi() causes an asynchronous call to
         * -- this function.
         *
         * @param gatt   GATT client involved
         * @param rssi   new RSSI value
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the RSSI was read successfully
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Statuses other than success and GATT_FAILURE are ignored without a callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _lastRssi = rssi;
                _callback.onRssiUpdate(Rn4870.this);
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                sendError("Error occurred trying to retrieve RSSI");
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        /**
         * Callback triggered as a result of a remote characteristic notification.
         *
         * @param gatt           GATT client involved
         * @param characteristic Characteristic that has been updated as a result
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications that arrive before both init steps finish are dropped, so no data
            // reaches the input buffer until the link is reported ready.
            if (_initState >= INIT_STEP_COUNT && characteristic.getUuid().equals(BLE_TX_UUID)) {
                byte[] value = characteristic.getValue();
                String rawString = getRawString(value);
                Debug.Log(TAG, "IncomingData:" + rawString);

                addToBuffer(_inputBuffer, value);
                _callback.onDataReceived(Rn4870.this);
            }
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Debug.Log(TAG, "onCharacteristicWrite:" + characteristic.getUuid().toString() + " status:" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(BLE_RX_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The drained-buffer notification is given only after a successful write.
                    if (_outputBuffer.isEmpty())
                        _callback.onSendingStateChanged(Rn4870.this);
                }
                // The flag is cleared and the next packet sent even after a failed write, so one
                // bad status does not stall the queue. The bytes of the failed packet are not
                // re-queued.
                _sending = false;
                sendPacket();
            }

            if (status != BluetoothGatt.GATT_SUCCESS)
                sendError("Exception occurred during characteristic write.  status:" + status);
        }
    };


    // Variables for transferring large amounts of data over UART.
    private boolean _sending;

    /**
     * Bluetooth 4.0 serial module.
     *
     * @param brspCallback the callback to notify the client as various events occur.
     */
    public Rn4870(BrspCallback brspCallback, int inputBufferSize, int outputBufferSize) {
        if (brspCallback == null) throw new IllegalArgumentException("callback can not be null");

        // Sizes below 1 fall back to 4096 bytes.
        inputBufferSize = (inputBufferSize < 1) ? DEFAULT_BUFFER_SIZE : inputBufferSize;
        outputBufferSize = (outputBufferSize < 1) ? DEFAULT_BUFFER_SIZE : outputBufferSize;

        setBuffers(inputBufferSize, outputBufferSize);

        _callback = brspCallback;
    }

    private void init() {
        // Store old state then reset.
        int oldState = _state;
        _initState = 0;
        _state = 0;
        _lastRssi = 0;
        _sending = false;

        // Reset buffers.
        int curInSize = _inputBuffer.size() + _inputBuffer.remainingCapacity();
        int curOutSize = _outputBuffer.size() + _outputBuffer.remainingCapacity();
        setBuffers(curInSize, curOutSize);

        // Report to callback if it changed.
        if (oldState != 0)
            _callback.onBrspStateChanged(this);
    }

    @Override
    public int getBrspMode() {
        return 0;
    }

    private boolean isSending() {
        return (!_outputBuffer.isEmpty());
    }

    @Override
    public int getLastRssi() {
        return _lastRssi;
    }

    @Override
    public int getConnectionState() {
        // Without a gatt the state is always reported as disconnected.
        return (_gatt != null) ? ((BluetoothManager) _context.get().getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(_gatt.getDevice(), BluetoothProfile.GATT) : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public int getBrspState() {
        return _state;
    }

    @Override
    public BluetoothDevice getDevice() {
        return (_gatt != null) ? _gatt.getDevice() : null;
    }

    private void doNextInitStep() {
        // Steps only move forward, and init() resets the counter to 0. Step 1 is entered from
        // onDescriptorWrite once notifications are enabled, and step 2 from onMtuChanged.
        _initState++;

        switch (_initState) {
            case 1: // next step in set up
                if (_gatt != null) {
                    Log.d(TAG, "request max MTU");
                    boolean result = _gatt.requestMtu(MAX_MTU);
                    if (!result) {
                        Log.d(TAG, "request MTU failed");
                    }
                } else {
                    // Without a gatt there is nothing to negotiate, so this skips directly to the
                    // ready step.
                    doNextInitStep();   //go to next step
                }
                break;
            case INIT_STEP_COUNT: // Finished
                // Report ready state.
                _callback.onBrspModeChanged(this);
                // A repeated final step reports onBrspStateChanged only once per ready transition,
                // while onBrspModeChanged fires every time.
                if (_state != 1) {
                    _state = 1;
                    _callback.onBrspStateChanged(this);
                }
                break;
        }
    }

    private void setBuffers(int inSize, int outSize) {
        _inputBuffer = new ArrayBlockingQueue<>(inSize);
        _outputBuffer = new ArrayBlockingQueue<>(outSize);
    }

    private int getInputBufferCount() {
        return _inputBuffer.size();
    }

    private void clearInputBuffer() {
        _inputBuffer.clear();
    }

    private void clearOutputBuffer() {
        // The callback fires only if bytes were pending before clearing.
        boolean sending = isSending();

        _outputBuffer.clear();

        if (sending) _callback.onSendingStateChanged(this);
    }

    @Override
    public byte[] readBytes() {
        return readBytes(getInputBufferCount());
    }

    @Override
    public byte[] readBytes(int numOfBytes) {
        return readBuffer(_inputBuffer, numOfBytes);
    }

    private byte[] readBuffer(ArrayBlockingQueue<Byte> buffer, int length) {
        byte[] bytes;
        int size = Math.min(buffer.size(), length);
        // Returns null, not an empty array, when the queue is empty or length is below 1.
        if (size < 1) return null;
        bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = buffer.poll();
        }

        return bytes;
    }

    private void addToBuffer(ArrayBlockingQueue<Byte> buffer, byte[] bytes) {
        for (byte b : bytes) {
            try {
                // add() throws instead of blocking when the buffer is full. Each byte past
                // capacity is dropped and reported through its own onError call, and the remaining
                // bytes are still tried.
                buffer.add(b);
            } catch (IllegalStateException e) {
                sendError((buffer.equals(_inputBuffer) ? "Input Buffer" : "Output Buffer") + " could not be written.  Buffer full.");
            } catch (NullPointerException e) {
                sendError((buffer.equals(_inputBuffer) ? "Input Buffer" : "Output Buffer") + " could not write null value.");
            }
        }
    }

    private void sendError(String message) {
        Log.e(TAG, message);
        _callback.onError(this, new Exception(message));
    }

    private void sendError(Exception exception) {
        Log.e(TAG, exception != null ? Objects.requireNonNull(exception.getMessage()) : "NULL");
        _callback.onError(this, exception);
    }

    @Override
    public void writeBytes(byte[] bytes) {
        if (_state == 1) {
            boolean sending = isSending();
            addToBuffer(_outputBuffer, bytes);

            // onSendingStateChanged fires only when the output buffer goes from empty to
            // non-empty.
            if (!sending) _callback.onSendingStateChanged(this);
            sendPacket();
        } else {
            throw new IllegalStateException("Can not write remote device until _state == STATE_READY.");
        }
    }

    private synchronized void sendPacket() {
        if (_gatt == null) return;
        // Only one characteristic write is in flight at a time. onCharacteristicWrite clears the
        // flag and pulls the next packet.
        if (_sending) return;   //전송 중이면 대기

        // Takes at most _packetSize bytes. A null result means the output buffer is empty and
        // nothing is written.
        byte[] bytesToWrite = readBuffer(_outputBuffer, _packetSize);
        if (bytesToWrite == null) return;
        _sending = true;
        BluetoothGattCharacteristic rxCharacteristic = _gatt.getService(BLE_SERVICE_UUID).getCharacteristic(BLE_RX_UUID);
        rxCharacteristic.setValue(bytesToWrite);
        // A refused write gets no onCharacteristicWrite, so the flag is cleared here. As after a
        // failed write, the packet's bytes are not re-queued.
        if (!_gatt.writeCharacteristic(rxCharacteristic)) {
            _sending = false;
            sendError("Characteristic write refused.");
        }

    }

    @Override
    public boolean connect(Context context, BluetoothDevice device) {
        // Check we aren't currently closing the gatt.
        if (_isClosing) {
            Debug.Log(TAG, "Currently closing gatt.  Ignoring connect...");
            return false;
        }

        // Verify parameters.
        if (context == null) throw new IllegalArgumentException("Context can not be null");
        if (device == null) throw new IllegalArgumentException("BluetoothDevice can not be null");

        _context = new WeakReference<>(context);
        boolean result = false;

        // A gatt left from an earlier connection is closed first. autoConnect is false, so this is
        // a direct connection attempt to the device.
        if (_gatt != null) _gatt.close();
        _gatt = device.connectGatt(context, false, _gattCallback);

        try {
            // If connect() throws, the exception is swallowed and false is returned. If only the
            // priority request throws, connect()'s result is kept.
            result = _gatt.connect();
            _gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Disconnect connected BluetoothDevice.
     */
    @Override
    public void disconnect() {
        // Check we aren't currently closing the gatt.
        if (_gatt == null || _isClosing) {
            Debug.Log(TAG, "Currently closing gatt.  Ignoring disconnect...");
            return;
        }

        _gatt.disconnect();
        close();
    }

    /**
     * Requests an update for the remote RSSI value.
     * -- Update sent to onRssiUpdate().
     */
    @Override
    public void readRssi() {
        // Check we aren't currently closing the gatt.
        if (_gatt == null || _isClosing) {
            Debug.Log(TAG, "Currently closing gatt.  Ignoring readRssi...");
            return;
        }
        boolean result;
        try {
            result = _gatt.readRemoteRssi();

        } catch (NullPointerException e) {
            sendError("Read RSSI failed.  Null pointer Exception.");
            return;
        }


        if (!result) sendError("Read RSSI failed");
    }

    /**
     * Resets state and closes the gatt client after a short delay.
     */
    @Override
    public void close() {
        // Check we aren't currently closing the gatt.
        if (_gatt != null && !_isClosing) {
            // Set before init() so that connect() and further close() calls are refused until the
            // delayed close finishes.
            _isClosing = true;

            init();
            closeGattAfterDelay();

            // Reported now and again once the gatt is closed, so listeners see two
            // connection-state callbacks per close.
            _callback.onConnectionStateChanged(this);

        } else
            Debug.Log(TAG, "Currently closing gatt.  Ignoring close...");

    }

    private void closeGattAfterDelay() {
        final BluetoothGatt gatt = _gatt;
        Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later on the shared single-thread worker. The worker is static, so
                // closes from all instances run one after another on it. A gatt that connect()
                // made in the meantime stays open.
                gatt.close();
                if (_gatt == gatt) _gatt = null;

                _isClosing = false;
                _callback.onConnectionStateChanged(Rn4870.this);
            }
        };

        worker.schedule(closeRunnable, CLOSE_GATT_AFTER_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private String getRawString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
