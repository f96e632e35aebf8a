package com.rallavio.sdk.pen;

import static com.rallavio.sdk.pen.SdkPen.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.rallavio.lib.streaming.ble.PGBLERecovery;
import com.rallavio.lib.streaming.ble.PGBTHandler;
import com.rallavio.lib.streaming.spp.PGSPPInterface;
import com.rallavio.sdk.SdkVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** A caller's pairing and recovery helpers: PGBTHandler, PGBLERecovery, SdkVersion. */
@RunWith(RobolectricTestRunner.class)
public class SdkPairingTest {
	@Test
	public void pairingHelpersCheckUnpairPairAndConnect() {
		PGBTHandler bt = new PGBTHandler(RuntimeEnvironment.getApplication());
		BluetoothDevice pen = bt.getRemoteDevice(ADDRESS);
		assertFalse(bt.IsBonded(ADDRESS));
		shadowOf(pen).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(pen).setCreatedBond(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pen));
		assertTrue(bt.IsBonded(ADDRESS));

		// the hidden removeBond is reached; pairing asks for a bond and confirms it
		bt.unPair(pen);
		assertEquals(BluetoothDevice.BOND_NONE, pen.getBondState());
		bt.pair(pen);
		assertTrue(shadowOf(pen).getPairingConfirmation());

		AtomicInteger state = new AtomicInteger(-1);
		bt.connect(pen, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				state.set(newState);
			}
		});
		shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(BluetoothProfile.STATE_CONNECTED, state.get());

		// events keyed by sequence in a 256 window: 259 takes 3's slot and hands back the old event
		PGBLERecovery recovery = new PGBLERecovery();
		PGBLERecovery.StreamEvent up = recovery.new StreamPenUp();
		assertNull(recovery.add(3, up));
		assertSame(up, recovery.add(259, recovery.new StreamCoord()));
		assertEquals(1, recovery.size());

		assertEquals("2.1.0", new SdkVersion().getVersion());
	}

	/** The platform lets only privileged apps confirm a pairing. */
	@Implements(BluetoothDevice.class)
	public static class UnprivilegedDevice extends ShadowBluetoothDevice {
		@Implementation
		@Override
		public boolean setPairingConfirmation(boolean confirm) {
			throw new SecurityException("Need BLUETOOTH_PRIVILEGED permission");
		}
	}

	@Test
	@Config(shadows = UnprivilegedDevice.class)
	public void anOrdinaryAppPairsAndConnectsAnUnbondedPen() throws Exception {
		SdkPen.resetSdk();
		Application app = RuntimeEnvironment.getApplication();
		BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		new PGBTHandler(app).pair(pen);
		PGSPPInterface.GetInstance(app).pairDevice(pen);

		// a BLE pen that is not bonded: bonding is asked for, then the GATT connect goes on
		shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, pen);
		SdkPen.Caller caller = new SdkPen.Caller();
		PenManager.GetInstance(app).penConnect(new PGPen(PGPen.PEN_TYPE.ADP_611, "pen", ADDRESS, null, null, null), caller, 1);
		caller.await("STATE_BONDING REASON_NONE");
		caller.await("STATE_CONNECTING REASON_NONE");
	}
}
