/*
 * Walks the PenGen connection flow from the login screen's settings dialog through Robolectric's
 * Bluetooth shadows, with PenGenSteps acting as the pen. Tests check what the user sees through
 * the latest alert dialog's message, the static flags on PenGenPenCtrl and PenControl, and
 * PenManager's connect state. Wherever a disconnect is reported, awaitStreamDelivered runs before
 * idle, because the SDK's queue thread must hand on its events before the main looper can show the
 * result.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.rallavio.sdk.pen.PenCommand.PEN_CONNECT_STATE;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Settings → PenGen: scan, pick the pen, connect over BLE, disconnect, reconnect to the kept pen;
 * a pen not yet bonded is paired first; Bluetooth turned off ends the connection; a lost link is reported once; the app's dialogs when Bluetooth, the permissions or location are missing; a search again with Bluetooth off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PenGenConnectTest {
	/**
	 * Clears the SDK singletons and static flags on both sides of each test, so every test starts
	 * with no pen and no manager.
	 */
	@Before
	@After
	public void reset() throws Exception {
		PenGenSteps.reset();
	}

	@Test
	public void connectsListedPenDisconnectsAndReconnectsToIt() throws Exception {
		Activity logo = StartApp.launch();
		// Bluetooth, BLE, location and the permissions are all on, so settings row 2 starts a scan
		// instead of showing a warning dialog.
		PenGenSteps.bluetoothReady();
		PenGenSteps.chooseSetting(logo, 2);
		// only names with PGMODEM, PG MODEM or 611 are listed
		new PenGenSteps("Headset", "00:11:22:33:44:55").advertise();
		PenGenSteps pen = new PenGenSteps("PGMODEM-1", PenGenSteps.ADDRESS);
		pen.advertise();
		ListView list = PenGenSteps.shownList();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("PGMODEM-1", list.getAdapter().getItem(0));
		// Clicking row 0 picks the only listed pen. Idle runs the click, so the app has opened its
		// GATT client before acceptGatt takes it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PenGenSteps.idle();
		pen.acceptGatt();
		// services discovered: the app turns the stream's notifications on
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, pen.notify.getDescriptor(PenGenSteps.CCC).getValue());
		// The handshake must come after acceptGatt, because send notifies through the
		// characteristic that acceptGatt created.
		pen.handshake();

		assertEquals(logo.getString(R.string.str_pengen_pen_connected_msg), PenGenSteps.latestMessage());
		assertTrue(PenGenPenCtrl.isConnected);
		assertEquals(PenControl.PEN_TYPE.PENGEN, PenControl.currentConnectedPen);
		// This saved address belongs to the pen that is later reconnected without a scan.
		assertEquals(PenGenSteps.ADDRESS, RuntimeEnvironment.getApplication()
				.getSharedPreferences("PENGEN_PEN_SETTING", Context.MODE_PRIVATE).getString("REGISTERED_PEN_ADDRESS", null));

		// settings now offers "disconnect"; the pen's link goes down as the app asks
		assertEquals(logo.getString(R.string.str_disconnect_pengen_pen_txt), PenGenSteps.chooseSetting(logo, 2));
		// the app keeps its GATT client open for the link's disconnected callback, which closes it
		assertFalse(shadowOf(pen.gatt).isClosed());
		// The pen's side confirms the disconnect, and the GATT client is closed only after this
		// callback.
		shadowOf(pen.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(pen.gatt).isClosed());
		// reported twice, as a connect state and through the stream; the app shows it once
		PenGenSteps.awaitStreamDelivered();
		PenGenSteps.idle();
		assertEquals(logo.getString(R.string.str_pengen_pen_disconnected_msg), PenGenSteps.latestMessage());
		assertFalse(PenGenPenCtrl.isConnected);
		assertEquals(PEN_CONNECT_STATE.STATE_DISCONNECTED, PenGenPenCtrl.mPenManager.penGetPenState());

		// the kept pen is connected again at once, without a scan
		PenGenSteps.chooseSetting(logo, 2);
		// No active scan and a second GATT client on the same device show that the kept address
		// was connected directly.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
		assertEquals(2, shadowOf(pen.device).getBluetoothGatts().size());
		// acceptGatt takes the latest of the two GATT clients, the new one, so the handshake
		// frames go through it.
		pen.acceptGatt();
		pen.handshake();
		assertTrue(PenGenPenCtrl.isConnected);
	}

	@Test
	public void unbondedPenIsPairedThenConnected() throws Exception {
		Activity logo = StartApp.launch();
		PenGenSteps.bluetoothReady();
		PenGenSteps.chooseSetting(logo, 2);
		PenGenSteps pen = new PenGenSteps("PG MODEM 2", PenGenSteps.ADDRESS);
		// Replaces the bonded state that the constructor set.
		shadowOf(pen.device).setBondState(BluetoothDevice.BOND_NONE);
		pen.advertise();
		ListView list = PenGenSteps.shownList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PenGenSteps.idle();
		// The app asked for pairing instead of connecting, and the manager stays in the bonding
		// state until the link comes up.
		assertEquals(Boolean.TRUE, shadowOf(pen.device).getPairingConfirmation());
		assertEquals(PEN_CONNECT_STATE.STATE_BONDING, PenGenPenCtrl.mPenManager.penGetPenState());

		// paired: the pen's link comes up and the app opens its GATT connection
		BluetoothManager manager = (BluetoothManager) logo.getSystemService(Context.BLUETOOTH_SERVICE);
		// Once the device is listed as GATT-connected in the BluetoothManager, the app opens its
		// GATT client; the await below polls for it for up to 5 s.
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, pen.device);
		PenGenSteps.await(() -> !shadowOf(pen.device).getBluetoothGatts().isEmpty());
		pen.acceptGatt();
		pen.handshake();
		assertEquals(logo.getString(R.string.str_pengen_pen_connected_msg), PenGenSteps.latestMessage());
		assertTrue(PenGenPenCtrl.isConnected);
	}

	@Test
	public void bluetoothTurnedOffEndsTheConnection() throws Exception {
		Activity logo = StartApp.launch();
		PenGenSteps.connect(logo);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		logo.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		// runOneTask delivers the state broadcast on the main looper. The queue thread's report is
		// awaited before idle shows the dialog.
		shadowOf(Looper.getMainLooper()).runOneTask();
		PenGenSteps.awaitStreamDelivered();
		PenGenSteps.idle();
		assertEquals(logo.getString(R.string.str_pengen_pen_disconnected_msg), PenGenSteps.latestMessage());
		// The shared PenControl flag is cleared as well, not only PenGenPenCtrl's.
		assertFalse(PenControl.isPenConnected);
		assertEquals(PEN_CONNECT_STATE.STATE_DISCONNECTED, PenGenPenCtrl.mPenManager.penGetPenState());
	}

	@Test
	public void searchAgainWithBluetoothOffEndsWithNoPenFound() throws Exception {
		Activity logo = StartApp.launch();
		PenGenSteps.bluetoothReady();
		PenGenSteps.chooseSetting(logo, 2);
		PenGenSteps pen = new PenGenSteps("PGMODEM-1", PenGenSteps.ADDRESS);
		pen.advertise();
		ListView list = PenGenSteps.shownList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PenGenSteps.idle();
		// the pen does not answer the connect
		shadowOf(pen.device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
		PenGenSteps.awaitStreamDelivered();
		PenGenSteps.idle();
		assertEquals(logo.getString(R.string.str_pengen_connect_failed_check_device_msg), PenGenSteps.latestMessage());
		// Bluetooth off, and the system's Bluetooth scanning too: the adapter has no scanner
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
		// The negative button of the connect-failed dialog starts another search. With no scanner
		// available, it ends with the result message for 0 pens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		PenGenSteps.idle();
		assertEquals(String.format(logo.getString(R.string.str_btn_search_device_result_msg), 0), PenGenSteps.latestMessage());
	}

	@Test
	public void linkLossIsReportedOnce() throws Exception {
		Activity logo = StartApp.launch();
		PenGenSteps pen = PenGenSteps.connect(logo);
		// the system reports the link gone, then the GATT client its own disconnect
		logo.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pen.device));
		PenGenSteps.awaitStreamDelivered();
		PenGenSteps.idle();
		// Kept so the dialog can be compared by identity after the second report.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(logo.getString(R.string.str_pengen_pen_disconnected_msg), PenGenSteps.latestMessage());
		shadowOf(pen.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		PenGenSteps.awaitStreamDelivered();
		PenGenSteps.idle();
		// The same dialog object is still the latest, so the GATT disconnect opened no second
		// alert dialog.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bluetoothOffPermissionRefusedOrLocationOffShowTheAppsDialogs() throws Exception {
		Activity logo = StartApp.launch();
		PenGenSteps.bluetoothReady();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// With the adapter off, row 2 shows only the Bluetooth-off message.
		PenGenSteps.chooseSetting(logo, 2);
		assertEquals(logo.getString(R.string.str_bluetooth_off_msg), PenGenSteps.latestMessage());

		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		// With the scan and connect permissions denied, row 2 requests exactly those two, in that
		// order.
		PenGenSteps.chooseSetting(logo, 2);
		ShadowActivity.PermissionsRequest asked = shadowOf(logo).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
				List.of(asked.requestedPermissions));
		// The request is answered by calling the activity's callback directly with both
		// permissions denied, which leads to the BLE-deny message.
		logo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		PenGenSteps.idle();
		assertEquals(logo.getString(R.string.str_permission_ble_deny_msg), PenGenSteps.latestMessage());

		// Grants everything again, so location being off is the only thing missing.
		PenGenSteps.bluetoothReady();
		shadowOf((LocationManager) logo.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		PenGenSteps.chooseSetting(logo, 2);
		assertEquals(logo.getString(R.string.str_location_off_msg), PenGenSteps.latestMessage());
		// No scan callback was registered, so the location check stopped the flow before any scan
		// started.
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}
}
