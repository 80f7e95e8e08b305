// Stand-in for the irrigation control unit (ECU), a Bluetooth LE device; it is not the real unit.
package com.calrevia.smart.ecu;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calrevia.smart.device.SynchronizeActivity;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the irrigation control unit (ECU), a Bluetooth LE device, behind Robolectric's
 * Bluetooth shadows. The LE scan finds it as "Navina-<serial>"; it offers the UART service with the
 * RX/TX characteristics Rn4870 uses and answers each request frame written to RX (layout and
 * commands at SynchronizeActivity.FRAME_START) with a notification on TX, computed from the
 * irrigations it holds. Version 2.7; its clock runs 600 s after the end of its latest irrigation.
 */
public class EcuStandIn {
	public static final String ADDRESS = "00:1E:C0:3A:12:34";
	private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	private static final UUID RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	private static final UUID TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int LOG_BLOCK_ENTRIES = 100;

	/**
	 * One irrigation as the ECU keeps it. Its extended log has, for each irrigation second, a 1 Hz
	 * water flow sample (averageFlowRate) and a 1 Hz balloon pressure sample (100 * balloon size).
	 */
	public static class Irrigation {
		final int number, irrigationTime, totalTime, maximumBalloonSize, waterAmount, averageFlowRate, maximumFlowRate;
		final long startTime;

		public Irrigation(int number, long startTime, int irrigationTime, int totalTime, int maximumBalloonSize, int waterAmount, int averageFlowRate, int maximumFlowRate) {
			this.number = number;
			this.startTime = startTime;
			this.irrigationTime = irrigationTime;
			this.totalTime = totalTime;
			this.maximumBalloonSize = maximumBalloonSize;
			this.waterAmount = waterAmount;
			this.averageFlowRate = averageFlowRate;
			this.maximumFlowRate = maximumFlowRate;
		}
	}

	public final List<Irrigation> irrigations = new ArrayList<>();
	/** Irrigation numbers asked for with CMD_EVENT. */
	public final List<Integer> asked = new ArrayList<>();
	private int corruptNumber = -1;
	/** The link drops while the next write to RX is in flight, before it completes. */
	public boolean dropLinkOnNextWrite;
	private BluetoothGattCharacteristic rx;
	private final Application application;
	private final ByteArrayOutputStream requests = new ByteArrayOutputStream();

	private EcuStandIn(Application application, Irrigation... irrigations) {
		this.application = application;
		this.irrigations.addAll(Arrays.asList(irrigations));
	}

	/**
	 * Puts the ECU in range: Bluetooth LE present and on, and the unit found by the LE scan.
	 */
	public static EcuStandIn install(Application application, String serial, Irrigation... irrigations) {
		EcuStandIn ecu = new EcuStandIn(application, irrigations);
		((ShadowPackageManager) Shadow.extract(application.getPackageManager())).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName("Navina-" + serial);
		shadowDevice.setGattConnectionInterceptor(ecu::attach);
		((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).addScanResult(new ScanResult(device, null, -60, 0));
		return ecu;
	}

	/** Answers for this irrigation number carry a wrong CRC. */
	public void corrupt(int number) {
		corruptNumber = number;
	}

	/** While refusing, the stack refuses each write to RX, as when another operation is busy. */
	public void refuseWrites(boolean refuse) {
		ReflectionHelpers.setField(rx, "mProperties", refuse ? 0 : BluetoothGattCharacteristic.PROPERTY_WRITE);
	}

	private void attach(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(tx);

		final ShadowBluetoothManager manager = Shadow.extract(application.getSystemService(BluetoothManager.class));
		manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
		final BluetoothGattCallback app = shadowGatt.getGattCallback();
		final Handler handler = new Handler(Looper.getMainLooper());
		requests.reset();

		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					((List<?>) ReflectionHelpers.getField(manager, "bleDevices")).clear();
				}
				app.onConnectionStateChange(g, status, newState);
			}

			@Override public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
				app.onMtuChanged(g, mtu, status);
			}

			@Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				if (dropLinkOnNextWrite) {
					dropLinkOnNextWrite = false;
					onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
					return;
				}
				byte[] written = characteristic.getValue();
				app.onCharacteristicWrite(g, characteristic, status);
				for (final byte[] answer : receive(written)) {
					handler.post(() -> {
						tx.setValue(answer);
						app.onCharacteristicChanged(gatt, tx);
					});
				}
			}
		});
	}

	/** Collects written bytes and returns the answers to each whole request frame with a valid CRC. */
	private List<byte[]> receive(byte[] written) {
		requests.write(written, 0, written.length);
		byte[] buffer = requests.toByteArray();
		List<byte[]> answers = new ArrayList<>();
		int start = 0;
		while (buffer.length - start >= 5 && buffer.length - start >= 5 + (buffer[start + 2] & 0xFF)) {
			byte[] request = Arrays.copyOfRange(buffer, start, start + 5 + (buffer[start + 2] & 0xFF));
			start += request.length;
			int len = request[2] & 0xFF;
			if (request[0] == SynchronizeActivity.FRAME_START && Arrays.equals(request, SynchronizeActivity.frame(request[1], Arrays.copyOfRange(request, 3, 3 + len)))) {
				answers.add(answer(request[1] & 0xFF, len > 1 ? (int) SynchronizeActivity.getNumberFromBytesInBuffer(request, 3, 2, true) : 0, len > 2 ? request[5] & 0xFF : 0));
			}
		}
		requests.reset();
		requests.write(buffer, start, buffer.length - start);
		return answers;
	}

	private byte[] answer(int command, int number, int block) {
		Irrigation irrigation = null;
		long clock = 0;
		for (Irrigation i : irrigations) {
			if (i.number == number) irrigation = i;
			clock = Math.max(clock, i.startTime + i.totalTime + 600);
		}
		switch (command) {
			case SynchronizeActivity.CMD_INFO:
				return SynchronizeActivity.frame(command, join(le(irrigations.isEmpty() ? 0 : irrigations.get(irrigations.size() - 1).number, 2), le(clock, 4), new byte[]{2, 7}));
			case SynchronizeActivity.CMD_EVENT:
				asked.add(number);
				if (irrigation == null) return SynchronizeActivity.frame(command);
				byte[] frame = SynchronizeActivity.frame(command, join(le(number, 2), le(irrigation.startTime, 4), le(irrigation.irrigationTime, 2), le(irrigation.totalTime, 2),
						new byte[]{2, (byte) irrigation.maximumBalloonSize, 50}, le(irrigation.waterAmount, 2), le(irrigation.averageFlowRate, 2), le(irrigation.maximumFlowRate, 2),
						new byte[]{3, 5, 6, 4, 10, 1}));
				if (number == corruptNumber) frame[28]++;
				return frame;
			default:
				int entries = (irrigation == null) ? 0 : Math.max(0, Math.min(LOG_BLOCK_ENTRIES, 2 * irrigation.irrigationTime - block * LOG_BLOCK_ENTRIES));
				byte[] log = new byte[entries * 2];
				for (int e = 0; e < entries; e++) {
					boolean flow = (block * LOG_BLOCK_ENTRIES + e) % 2 == 0;
					int value = flow ? irrigation.averageFlowRate : 100 * irrigation.maximumBalloonSize;
					log[2 * e] = (byte) value;
					log[2 * e + 1] = (byte) (((flow ? 0 : 3) << 2) | (value >> 8));
				}
				return SynchronizeActivity.frame(command, join(le(number, 2), new byte[]{(byte) block, (byte) entries}, log));
		}
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts) joined.write(part, 0, part.length);
		return joined.toByteArray();
	}

	private static byte[] le(long value, int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) bytes[i] = (byte) (value >> (8 * i));
		return bytes;
	}
}
