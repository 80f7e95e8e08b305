/*
 * Runs a sync with a control unit as a chain of main-thread steps. startScan and scanTick fill the
 * device list for SCAN_TIME_MS, and a tap calls connect. Once the BRSP state reaches 1, INFO is
 * sent, and each answer frame drives the next request through handleFrame and requestNextEvent
 * until finishSync dates and stores what arrived. Bluetooth callbacks only take their data and
 * post it to handler, so all fields here are used on the main thread. syncing guards the exchange:
 * fail, finishSync and onDestroy clear it, and the timeout, restarted on every frame, ends a
 * silent link.
 */
package com.calrevia.smart.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MyActionBar;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventRating;
import com.calrevia.smart.events.EventsManager;
import com.welrilia.BleUart;
import com.welrilia.BrspCallback;
import com.welrilia.Rn4870;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fetches the irrigations the control unit (ECU) holds and that are not stored yet, over Bluetooth
 * LE through Rn4870: scan, the user picks the unit, then INFO, each new EVENT and its LOG blocks.
 * In demo mode demo irrigations are added instead. Afterwards the latest irrigation may be rated.
 */
public class SynchronizeActivity extends SmartActivity implements BrspCallback {

	/**
	 * Frames both ways: byte 0 FRAME_START, byte 1 command, byte 2 payload length n, bytes 3..n+2
	 * payload, then DeviceEvent.generateChecksumCRC16 of the payload, low byte first. Numbers are
	 * little-endian.
	 * CMD_INFO:  asks nothing; answer: latest irrigation number (2), ECU clock in seconds (4),
	 *            version major (1), minor (1).
	 * CMD_EVENT: asks irrigation number (2); answer: the 25 bytes DeviceEvent parses, or no
	 *            payload when the ECU does not hold that number.
	 * CMD_LOG:   asks irrigation number (2), block (1); answer: number (2), block (1), entry count
	 *            (1), then the two-byte entries ECUExtendedLog parses. A count of 0 ends the log.
	 */
	public static final int FRAME_START = 0x02;
	/**
	 * Command values sent in byte 1 of a frame; handleFrame switches on the same values in the
	 * answers.
	 */
	public static final int CMD_INFO = 16;
	public static final int CMD_LOG = 64;
	public static final int CMD_EVENT = 80;

	/**
	 * RateRequestCode is the yes/no popup and RateFinishedRequestCode the rating screen opened
	 * after it; the second closes this activity.
	 */
	private static final int RateRequestCode = 1;
	private static final int RateFinishedRequestCode = 2;
	/**
	 * Scan length, and the longest wait for any answer frame before fail runs.
	 */
	private static final long SCAN_TIME_MS = 10000;
	private static final long ANSWER_TIMEOUT_MS = 10000;

	/**
	 * Main-looper handler that runs the scan ticks, the timeout and every posted callback body.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TranslationManager tm = null;
	private DataManager dm = null;
	private EventsManager em = null;
	private DeviceManager devm = null;
	private TextView statusText = null;
	private ArrayAdapter<String> deviceAdapter = null;

	private Rn4870 ecu = null;
	private Device device = null;
	private boolean syncing = false;
	/**
	 * Bytes received but not yet used as whole frames; received keeps only the unfinished tail.
	 */
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private String ecuVersion = "";
	private long ecuClock = 0;
	/**
	 * latestNumber is the ECU's newest irrigation number; number is the one currently requested,
	 * counting up from just above the highest stored for this unit.
	 */
	private int latestNumber = 0;
	private int number = 0;
	/**
	 * logBlock counts the LOG blocks requested for the current irrigation; log gathers their
	 * entries until a block with count 0 arrives.
	 */
	private int logBlock = 0;
	private ECUExtendedLog log = null;
	/**
	 * Counts reported through the result text and analytics at the end of the sync.
	 */
	private int newEvents = 0;
	private int invalidEvents = 0;
	/**
	 * Uptime at which scanTick stops discovery.
	 */
	private long scanEnd = 0;

	/**
	 * Unsigned number of count bytes from offset, e.g. {0x34, 0x12} gives 0x1234 little-endian.
	 */
	public static long getNumberFromBytesInBuffer(byte[] buffer, int offset, int count, boolean littleEndian) {
		long value = 0;
		// Shifts in one byte per step, taking the bytes from the highest address down when
		// littleEndian; count must be at most 8 to fit the long.
		for (int i = 0; i < count; i++) {
			// & 0xFF drops the sign that Java bytes carry, so a byte 0x80 adds 128, not -128.
			value = (value << 8) | (buffer[offset + (littleEndian ? count - 1 - i : i)] & 0xFF);
		}
		return value;
	}

	/**
	 * One frame as described at FRAME_START.
	 */
	public static byte[] frame(int command, byte... payload) {
		// Copies the three header bytes into an array sized for header, payload and two CRC bytes;
		// a 3-byte payload gives an 8-byte frame with the CRC at indexes 6 and 7.
		byte[] frame = Arrays.copyOf(new byte[]{FRAME_START, (byte) command, (byte) payload.length}, payload.length + 5);
		System.arraycopy(payload, 0, frame, 3, payload.length);
		// The CRC covers only the payload, starting at index 3.
		long crc = DeviceEvent.generateChecksumCRC16(frame, 3, payload.length);
		frame[payload.length + 3] = (byte) crc;
		frame[payload.length + 4] = (byte) (crc >> 8);
		return frame;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		MyActionBar.init(this, extras.getString("parentTitle"), extras.getString("title"));
		setContentView(R.layout.activity_synchronize);

		tm = TranslationManager.getInstance(getBaseContext());
		dm = DataManager.getInstance(getBaseContext());
		em = EventsManager.getInstance(getBaseContext());
		devm = DeviceManager.getInstance(getApplicationContext());

		statusText = (TextView) findViewById(R.id.activity_synchronize_status_text);
		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lv = (ListView) findViewById(R.id.activity_synchronize_device_list);
		lv.setAdapter(deviceAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match because scanTick adds the names in getFoundDevices order.
				connect(devm.getFoundDevices().get(position));
			}
		});

		AnalyticsManager.getInstance(getBaseContext()).Track(AnalyticsManager.View.Synchronize, AnalyticsManager.Action.Open);

		// Demo mode skips Bluetooth entirely and reports the demo irrigations as new, which can
		// offer rating.
		if (dm.readSysParamAsBoolean(DataManager.SysParamKey.demo, false)) {
			showResult(em.createNewDemoEvents().size(), AnalyticsManager.Label.Demo);
		} else {
			startScan();
		}
	}

	@Override protected void onDestroy() {
		// Drops pending scan ticks, the timeout and posted callbacks, so none of them runs after
		// the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if (devm.getStatus() == DeviceManager.Status.IsDiscovering) devm.stopDiscovery();
		// Cleared before disconnecting, so callbacks the disconnect triggers find no running sync.
		syncing = false;
		if (ecu != null) ecu.disconnect();
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A selection of 1 starts rating the event with the latest date; any other answer leaves
		// this screen open.
		if (requestCode == RateRequestCode && data != null && data.getIntExtra("selection", 0) == 1) {
			EventsManager.startRating(getBaseContext(), this, em.getEventByIndex(em.getIndexByLatestDate()), RateFinishedRequestCode,
					tm.getString(R.string.synchronize), tm.getString(R.string.ratethisevent));
		} else if (requestCode == RateFinishedRequestCode) {
			// Closes the screen whatever the rating outcome.
			finish();
		}
	}

	//
	// Scan and connect
	//

	private void startScan() {
		// Drops the previous scan's devices and re-initialises before the status is checked.
		devm.clearFoundDevices();
		devm.init();
		// Discovery starts only from Idle; the switch then reports the resulting status, and any
		// status not listed shows as not supported.
		if (devm.getStatus() == DeviceManager.Status.Idle) devm.startDiscovery();

		switch (devm.getStatus()) {
			case BluetoothDisabled:
				statusText.setText(tm.getString(R.string.bluetoothisoff));
				break;
			case IsDiscovering:
				statusText.setText(tm.getString(R.string.searchingforcontrolunit));
				scanEnd = SystemClock.uptimeMillis() + SCAN_TIME_MS;
				// The first tick runs now; later ticks run every second.
				scanTick.run();
				break;
			default:
				statusText.setText(tm.getString(R.string.bluetoothnotsupported));
		}
	}

	private final Runnable scanTick = new Runnable() {
		@Override public void run() {
			// Rebuilt from scratch on each tick, so the list mirrors getFoundDevices in order.
			deviceAdapter.clear();
			for (Device found : devm.getFoundDevices()) {
				deviceAdapter.add(found.getName());
			}
			if (SystemClock.uptimeMillis() < scanEnd) {
				handler.postDelayed(this, 1000);
			} else {
				devm.stopDiscovery();
				// The message shows only when nothing was found; otherwise the list stays for the
				// user to pick from.
				if (deviceAdapter.isEmpty()) statusText.setText(tm.getString(R.string.nocontrolunitfound));
			}
		}
	};

	private void connect(Device found) {
		// Only one sync at a time; taps during a sync are ignored.
		if (syncing) return;
		handler.removeCallbacks(scanTick);
		devm.stopDiscovery();
		device = found;
		syncing = true;
		// Counts and leftover bytes from an earlier attempt are dropped.
		newEvents = invalidEvents = 0;
		input.reset();
		statusText.setText(String.format(tm.getString(R.string.connectingto), found.getName()));
		// The timeout also covers connecting: if no frame arrives within ANSWER_TIMEOUT_MS, the
		// attempt ends.
		handler.postDelayed(timeout, ANSWER_TIMEOUT_MS);
		ecu = new Rn4870(this, 0, 0);
		// A connect call that fails at once ends the attempt right away.
		if (!ecu.connect(getApplicationContext(), found.getBluetoothDevice())) fail();
	}

	private final Runnable timeout = new Runnable() {
		@Override public void run() {
			fail();
		}
	};

	private void fail() {
		// Only the first call acts, so a timeout and a state change may both call it.
		if (!syncing) return;
		syncing = false;
		handler.removeCallbacks(timeout);
		statusText.setText(tm.getString(R.string.connectionlost));
		ecu.disconnect();
	}

	private void send(int command, int irrigationNumber, int... block) {
		// INFO carries no payload. EVENT sends the irrigation number low byte first, and LOG adds
		// the block: number 258 with block 1 gives {0x02, 0x01, 0x01}.
		byte[] payload = (command == CMD_INFO) ? new byte[0] : new byte[2 + block.length];
		if (payload.length > 0) {
			payload[0] = (byte) irrigationNumber;
			payload[1] = (byte) (irrigationNumber >> 8);
			if (block.length > 0) payload[2] = (byte) block[0];
		}
		ecu.writeBytes(frame(command, payload));
	}

	//
	// BrspCallback: called on Bluetooth threads, so the work is posted to the main thread.
	//

	@Override public void onBrspStateChanged(final BleUart uart) {
		// Read on the callback thread, so the posted runnable acts on the state as it was at the
		// callback.
		final int state = uart.getBrspState();
		handler.post(new Runnable() {
			@Override public void run() {
				// Only state 1 starts the exchange, by sending INFO; any other state ends a
				// running sync through fail.
				if (state == 1 && syncing) {
					send(CMD_INFO, 0);
				} else if (state != 1) {
					fail();
				}
			}
		});
	}

	@Override public void onDataReceived(final BleUart uart) {
		// Bytes are taken on the callback thread; the main thread appends them only while a sync
		// runs.
		final byte[] bytes = uart.readBytes();
		handler.post(new Runnable() {
			@Override public void run() {
				if (syncing && bytes != null) received(bytes);
			}
		});
	}

	@Override public void onError(BleUart uart, Exception e) {
		// A link error is handled like a timeout, on the main thread.
		handler.post(timeout);
	}

	@Override public void onConnectionStateChanged(BleUart uart) {
	}

	@Override public void onRssiUpdate(BleUart uart) {
	}

	@Override public void onBrspModeChanged(BleUart uart) {
	}

	@Override public void onSendingStateChanged(BleUart uart) {
	}

	//
	// Frames from the ECU
	//

	/**
	 * Notifications may split or join frames, so bytes are collected until a whole frame is there.
	 */
	private void received(byte[] bytes) {
		input.write(bytes, 0, bytes.length);
		byte[] buffer = input.toByteArray();
		int start = 0;
		// Needs at least 3 bytes to read the length byte. Bytes before a FRAME_START are skipped
		// one at a time.
		while (syncing && buffer.length - start >= 3) {
			if ((buffer[start] & 0xFF) != FRAME_START) {
				start++;
				continue;
			}
			// Header 3 + payload + CRC 2, so a length byte of 8 gives a 13-byte frame.
			int end = start + 5 + (buffer[start + 2] & 0xFF);
			// An incomplete frame waits for more bytes.
			if (end > buffer.length) break;
			// handleFrame may end the sync, which the loop condition checks before the next frame.
			handleFrame(Arrays.copyOfRange(buffer, start, end));
			start = end;
		}
		// Keeps only the unread tail, such as half a frame, for the next call.
		input.reset();
		input.write(buffer, start, buffer.length - start);
	}

	private void handleFrame(byte[] frame) {
		// Every frame restarts the answer timer.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, ANSWER_TIMEOUT_MS);
		int len = frame[2] & 0xFF;
		// The CRC that follows the payload, low byte first, is compared with the one computed over
		// the payload.
		boolean crcIsValid = DeviceEvent.generateChecksumCRC16(frame, 3, len) == getNumberFromBytesInBuffer(frame, 3 + len, 2, true);
		// Built for every frame, but only the EVENT case uses it.
		DeviceEvent deviceEvent = new DeviceEvent(frame, frame.length);

		switch (frame[1] & 0xFF) {
			case CMD_INFO:
				// INFO needs at least its 8 payload bytes: 2 + 4 + 1 + 1.
				if (!crcIsValid || len < 8) {
					fail();
					return;
				}
				// The payload starts at frame byte 3: the number is at 3 to 4, the clock at 5 to
				// 8, and the version at 9 and 10.
				latestNumber = (int) getNumberFromBytesInBuffer(frame, 3, 2, true);
				ecuClock = getNumberFromBytesInBuffer(frame, 5, 4, true);
				ecuVersion = (frame[9] & 0xFF) + "." + (frame[10] & 0xFF);
				// Deleted irrigations count as stored, so they are not fetched or counted again.
				em.readEventsIncludingDeleted();
				number = 0;
				// Requests start just above the highest number stored for this unit's serial
				// number; with none stored, the first request is number 1.
				for (Event stored : em.getEvents()) if (device.getSerialNumber().equals(stored.getSerialNumber())) number = Math.max(number, stored.getDeviceEvent().getNumber());
				requestNextEvent();
				break;
			case CMD_EVENT:
				// As a bad INFO frame: the sync ends with the error, and the next one asks for this number again.
				if (!crcIsValid) {
					fail();
					return;
				}
				deviceEvent.setECUVersion(ecuVersion);
				Event event = new Event(device.getSerialNumber(), deviceEvent, new EventRating(), 0L, 0, 0, 0);
				// Accepted only when the event is valid, its number is the one requested, the unit
				// has no event with that number yet, and writeEvent succeeds. Because &&
				// short-circuits, writeEvent runs only after the other checks pass.
				if (deviceEvent.isValid() && deviceEvent.checksumIsValid() && deviceEvent.getNumber() == number
						&& em.getEventBySerialNumberAndNumber(device.getSerialNumber(), number) == null && em.writeEvent(event, true)) {
					newEvents++;
					log = new ECUExtendedLog(event);
					// Block numbering restarts at 0 for each irrigation.
					send(CMD_LOG, number, logBlock = 0);
				} else {
					// A rejected irrigation is counted and skipped, and fetching moves on to the
					// next number.
					invalidEvents++;
					requestNextEvent();
				}
				break;
			case CMD_LOG:
				// The entry count is payload byte 3 (frame byte 6), after the number and the
				// block; a payload shorter than 4 bytes counts as the end.
				int count = (len >= 4) ? frame[6] & 0xFF : 0;
				if (count == 0) {
					log.saveToDB(dm, ecuVersion);
					requestNextEvent();
				} else {
					// A bad CRC or a payload too short for count two-byte entries drops that
					// block's entries, but the next block is still requested; count 5 needs len of
					// at least 14.
					if (crcIsValid && len >= 4 + 2 * count) log.parseAndAppendInformation(frame, 7, count);
					send(CMD_LOG, number, ++logBlock);
				}
				break;
		}
	}

	private void requestNextEvent() {
		// The pre-increment moves to the next number; past latestNumber the sync ends, so an ECU
		// with nothing new finishes right after INFO.
		if (++number > latestNumber) {
			finishSync();
		} else {
			statusText.setText(String.format(tm.getString(R.string.fetchingirrigation), number, latestNumber));
			send(CMD_EVENT, number);
		}
	}

	/**
	 * New irrigations are stored without a date. The first irrigation of a unit is dated from the
	 * ECU clock; later ones keep the offset of the last dated one (setEmptyDates).
	 */
	private void finishSync() {
		syncing = false;
		handler.removeCallbacks(timeout);
		// Reloads this unit's events sorted by number, so index 0 holds the lowest number.
		em.readEvents(EventsManager.EventKey.number.toString(), device.getSerialNumber());
		Event first = em.getEventByIndex(0);
		if (first != null && em.allDatesAreCleared()) {
			// The date is now minus how long ago the irrigation started on the ECU clock: with
			// ecuClock 5000 and a start time of 3000, it is 2000 seconds before now.
			first.setDate(System.currentTimeMillis() / 1000 - (ecuClock - first.getDeviceEvent().getStartTime()));
			em.writeEvent(first);
		}
		em.setEmptyDates();
		device.setEcuVersion(ecuVersion);
		devm.writeDevice(device);
		ecu.disconnect();
		if (invalidEvents > 0) {
			AnalyticsManager.getInstance(getBaseContext()).Track(AnalyticsManager.View.Synchronize, AnalyticsManager.Action.Synced, AnalyticsManager.Label.InvalidIrrigations, invalidEvents);
		}
		showResult(newEvents, AnalyticsManager.Label.TransferredIrrigations);
	}

	private void showResult(int count, AnalyticsManager.Label label) {
		// Reports the count to analytics and the status line; only a nonzero count offers rating,
		// and the popup's answer comes back to onActivityResult.
		AnalyticsManager.getInstance(getBaseContext()).Track(AnalyticsManager.View.Synchronize, AnalyticsManager.Action.Synced, label, count);
		statusText.setText(String.format(tm.getString(R.string.newirrigationsfetched), count));
		if (count > 0) {
			Intent intent = new Intent(getBaseContext(), PopupActivity.class);
			intent.putExtra("title", tm.getString(R.string.ratethisevent));
			intent.putExtra("text", tm.getString(R.string.ratelatestirrigationnow));
			intent.putExtra("button1Text", tm.getString(R.string.yes));
			intent.putExtra("button2Text", tm.getString(R.string.no));
			startActivityForResult(intent, RateRequestCode);
		}
	}
}
