package com.calrevia.smart.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.ecu.EcuStandIn;
import com.calrevia.smart.ecu.EcuStandIn.Irrigation;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventsManager;
import com.welrilia.BleUart;
import com.welrilia.BrspCallback;
import com.welrilia.Rn4870;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

public class SynchronizeTest extends AppTest {
	/**
	 * The second and third arguments are stored as number and start time, so the starts are 5000,
	 * 95000 and 185000, 90000 s apart, which the date checks rely on.
	 */
	private final Irrigation one = new Irrigation(1, 5000, 20, 600, 3, 700, 240, 400);
	private final Irrigation two = new Irrigation(2, 95000, 30, 640, 4, 750, 250, 420);
	private final Irrigation three = new Irrigation(3, 185000, 25, 620, 3, 720, 245, 410);

	/** Main menu after accepting the terms, as a returning user starts the app. */
	private Activity mainMenu() throws Exception {
		// Marking the app as started before sends the start to the terms dialog, whose positive
		// button is pressed without a null check.
		DataManager.getInstance(RuntimeEnvironment.getApplication()).writeSysParam(DataManager.SysParamKey.startedPreviously, true);
		startApp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return open(nextScreen());
	}

	/** Taps the Synchronize row (declining to rate the latest irrigation first) and returns the screen it opens. */
	private Intent synchronizeRow(Activity menu) {
		((ListView) menu.findViewById(R.id.main_menu_listView)).performItemClick(null, 0, 0);
		// Drains the queue of started screens. A PopupActivity gets selection 2, which declines
		// rating, and the loop goes on to what the menu starts next. Returns null if Synchronize
		// never starts.
		for (Intent intent; (intent = nextScreen()) != null; ) {
			if (intent.getComponent().getClassName().equals(PopupActivity.class.getName()))
				shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("selection", 2));
			else if (intent.getComponent().getClassName().equals(SynchronizeActivity.class.getName()))
				return intent;
		}
		return null;
	}

	/** Synchronizes with the first unit found; returns the status text. */
	private String sync(Intent intent) throws Exception {
		Activity sync = open(intent);
		ListView devices = (ListView) sync.findViewById(R.id.activity_synchronize_device_list);
		// With no unit listed nothing is tapped, and the status text is returned as it stands.
		if (devices.getCount() > 0) devices.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		return ((TextView) sync.findViewById(R.id.activity_synchronize_status_text)).getText().toString();
	}

	/** Whether a screen started since the last look asks to rate an irrigation. */
	private boolean offeredRating(Activity menu) {
		boolean offered = false;
		// The |= keeps draining after a match, so the queue is empty for the next check. A rating
		// screen is recognised by its ratethisevent title.
		for (Intent intent; (intent = nextScreen()) != null; )
			offered |= menu.getString(R.string.ratethisevent).equals(intent.getStringExtra("title"));
		return offered;
	}

	private ArrayList<Event> stored() {
		EventsManager em = EventsManager.getInstance(RuntimeEnvironment.getApplication());
		// Reading by number puts irrigation 1 at index 0.
		em.readEvents("number");
		return new ArrayList<>(em.getEvents());
	}

	@Test
	public void syncFetchesNewIrrigationsWithTheirLogAndRemembersTheUnit() throws Exception {
		EcuStandIn ecu = EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345", one, two);
		Intent intent = synchronizeRow(mainMenu());
		sync(intent);
		ArrayList<Event> events = stored();
		assertEquals(2, events.size());
		Event first = events.get(0);
		DeviceEvent d = first.getDeviceEvent();
		// The getters come in a different order from the constructor: total time 600 is read
		// before irrigation time 20.
		assertEquals(Arrays.asList(1, 5000L, 600, 20, 3, 700, 240f, 400, 5, 6, 4, 10, 1), Arrays.asList(d.getNumber(), d.getStartTime(), d.getTotalTime(),
				d.getIrrigationTime(), d.getMaximumBalloonSize(), d.getWaterAmountDuringTreatment(), d.getAverageFlowRate(), d.getMaximumFlowRate(),
				d.getSettingForWater1(), d.getSettingForWater2(), d.getSettingForMaxBalloonSize(), d.getSettingsForMaximumWaterVolume(), d.getSettingCatheterType()));
		// dated from the ECU clock (600 s after the end of irrigation 2), the second one by its offset
		long now = System.currentTimeMillis() / 1000;
		// The unit's clock reads 95000 + 640 + 600 = 96240, and irrigation 1 started 91240 s
		// before that, so its date must be within 60 s of now − 91240.
		assertTrue(Math.abs(now - (95000 + 640 + 600 - 5000) - first.getDate()) < 60);
		// The stored dates keep the start offset: 95000 − 5000 = 90000.
		assertEquals(90000, events.get(1).getDate() - first.getDate());
		DataManager dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
		Cursor c = dm.rawQuery(dm.getDbHelper().getDb(), "SELECT waterFlow, balloonPressure1Hz, logData, ecuVersion FROM events WHERE number = 2", null);
		c.moveToFirst();
		assertEquals(30 * 10 * 4, c.getBlob(0).length);
		// Bytes 0, 0, 1, 144 read as a big-endian int give 256 + 144 = 400.
		assertArrayEquals(new byte[]{0, 0, 1, (byte) 144}, Arrays.copyOfRange(c.getBlob(1), 116, 120));
		assertEquals(60 * 3, c.getBlob(2).length);
		assertEquals("2.7", c.getString(3));
		c.close();
		// The unit is remembered under the serial number given to install.
		assertEquals("12345", DeviceManager.getInstance(RuntimeEnvironment.getApplication()).readDevices().get(0).getSerialNumber());

		// The next sync asks only for the new irrigation
		ecu.irrigations.add(three);
		// Irrigations 1 and 2 are already stored, so only the added 3 should be requested.
		ecu.asked.clear();
		sync(intent);
		assertEquals(Arrays.asList(3), ecu.asked);
		events = stored();
		assertEquals(3, events.size());
		// 185000 − 95000 = 90000.
		assertEquals(90000, events.get(2).getDate() - events.get(1).getDate());
	}

	@Test
	public void irrigationWithWrongCrcEndsTheSyncAndIsFetchedByTheNextOne() throws Exception {
		EcuStandIn ecu = EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345", one, two, three);
		// With irrigation 2 corrupted, the sync stops with connectionlost and keeps only
		// irrigation 1.
		ecu.corrupt(2);
		Activity menu = mainMenu();
		Intent intent = synchronizeRow(menu);
		assertEquals(menu.getString(R.string.connectionlost), sync(intent));
		ArrayList<Event> events = stored();
		assertEquals(1, events.size());
		assertEquals(1, (int) events.get(0).getDeviceEvent().getNumber());

		// The next sync asks for the bad one again and stores it and the ones after it
		ecu.corrupt(-1);
		// After corrupt(-1), the sync asks again from 2 on and reports 2 new irrigations.
		ecu.asked.clear();
		assertEquals(String.format(menu.getString(R.string.newirrigationsfetched), 2), sync(intent));
		assertEquals(Arrays.asList(2, 3), ecu.asked);
		events = stored();
		assertEquals(3, events.size());
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(events.get(0).getDeviceEvent().getNumber(), events.get(1).getDeviceEvent().getNumber(), events.get(2).getDeviceEvent().getNumber()));
		assertEquals(90000, events.get(2).getDate() - events.get(1).getDate());
	}

	@Test
	public void deletedIrrigationIsNotFetchedCountedOrOfferedAgain() throws Exception {
		EcuStandIn ecu = EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345", one, two);
		Activity menu = mainMenu();
		Intent intent = synchronizeRow(menu);
		assertEquals(String.format(menu.getString(R.string.newirrigationsfetched), 2), sync(intent));
		assertTrue(offeredRating(menu));

		// The user deletes the latest irrigation, as the Irrigations list does
		Event latest = stored().get(1);
		latest.setDeleted(1);
		EventsManager.getInstance(RuntimeEnvironment.getApplication()).writeEvent(latest);

		ecu.asked.clear();
		// The deleted irrigation is neither requested nor counted, and no rating is offered.
		// stored() leaves it out, so 1 remains.
		assertEquals(String.format(menu.getString(R.string.newirrigationsfetched), 0), sync(intent));
		assertEquals(Arrays.asList(), ecu.asked);
		assertFalse(offeredRating(menu));
		assertEquals(1, stored().size());

		// A new one on the unit is still fetched
		ecu.irrigations.add(three);
		// Only 3 is asked for; the deleted 2 stays skipped.
		assertEquals(String.format(menu.getString(R.string.newirrigationsfetched), 1), sync(intent));
		assertEquals(Arrays.asList(3), ecu.asked);
		assertEquals(2, stored().size());
	}

	@Test
	public void bluetoothOffIsReported() throws Exception {
		EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345", one);
		// Bluetooth is switched off before the app starts, so the sync reports bluetoothisoff and
		// stores nothing.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity menu = mainMenu();
		assertEquals(menu.getString(R.string.bluetoothisoff), sync(synchronizeRow(menu)));
		assertEquals(0, stored().size());
	}

	@Test
	public void demoModeAddsDemoIrrigations() throws Exception {
		startApp();
		open(nextScreen()).findViewById(R.id.startup_first_time_demo_button).performClick();
		int before = stored().size();
		Activity menu = open(nextScreen());
		assertEquals(String.format(menu.getString(R.string.newirrigationsfetched), 1), sync(synchronizeRow(menu)));
		assertEquals(before + 1, stored().size());
	}

	@Test
	public void secondScanStartIsStoppedAndStopAfterBluetoothOffDoesNotCrash() {
		EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345", one);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothLeScanner scanner = extract(adapter.getBluetoothLeScanner());
		DeviceManager devm = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
		// A second start while the LE scan runs starts none, so one stop ends it
		devm.init();
		// init must come before discovery. After two starts, a single stop leaves no scan callback
		// registered.
		devm.startDiscovery();
		devm.startDiscovery();
		devm.stopDiscovery();
		assertTrue(scanner.getScanCallbacks().isEmpty());

		// Bluetooth turned off during a scan leaves no scanner
		devm.startDiscovery();
		// Even with the adapter disabled mid-scan, stopDiscovery returns the manager to Idle.
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		shadowOf(adapter).setEnabled(false);
		devm.stopDiscovery();
		assertEquals(DeviceManager.Status.Idle, devm.getStatus());
	}

	@Test
	public void refusedOrCutOffWriteDoesNotStopSendingAndReconnectClosesTheOldGatt() {
		EcuStandIn ecu = EcuStandIn.install(RuntimeEnvironment.getApplication(), "12345", one);
		BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(EcuStandIn.ADDRESS);
		final List<byte[]> answers = new ArrayList<>();
		// The proxy collects the bytes of each onDataReceived call into answers; every other
		// callback returns null.
		Rn4870 link = new Rn4870((BrspCallback) Proxy.newProxyInstance(BrspCallback.class.getClassLoader(), new Class<?>[]{BrspCallback.class},
				(proxy, method, args) -> {
					if (method.getName().equals("onDataReceived")) answers.add(((BleUart) args[0]).readBytes());
					return null;
				}), 0, 0);
		// The same info frame is written each time, so each answer counts as one reply.
		byte[] info = SynchronizeActivity.frame(SynchronizeActivity.CMD_INFO);
		link.connect(RuntimeEnvironment.getApplication(), unit);
		// A refused write does not hold back the next one
		ecu.refuseWrites(true);
		// The refused write gets no answer, the next one does: 1 answer.
		link.writeBytes(info);
		ecu.refuseWrites(false);
		link.writeBytes(info);
		ShadowLooper.idleMainLooper();
		assertEquals(1, answers.size());

		// The link drops during a write: after reconnecting, writes go out again and the old gatt is closed
		ecu.dropLinkOnNextWrite = true;
		// This write is cut off and unanswered. After the reconnect the next write is answered (2
		// answers), and the first gatt is closed.
		link.writeBytes(info);
		link.connect(RuntimeEnvironment.getApplication(), unit);
		link.writeBytes(info);
		ShadowLooper.idleMainLooper();
		assertEquals(2, answers.size());
		assertTrue(shadowOf(shadowOf(unit).getBluetoothGatts().get(0)).isClosed());
	}
}
