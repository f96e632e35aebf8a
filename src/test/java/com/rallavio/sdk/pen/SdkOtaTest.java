package com.rallavio.sdk.pen;

import static com.rallavio.sdk.pen.SdkPen.ADDRESS;
import static com.rallavio.sdk.pen.SdkPen.frame;
import static com.rallavio.sdk.pen.SdkPen.hostCommand;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.rallavio.lib.streaming.ble.PGGattAttributes;
import com.rallavio.lib.streaming.ble.ota.FirmwareInfo;
import com.rallavio.lib.streaming.ble.ota.OTABlockManager;
import com.rallavio.lib.streaming.ble.ota.OTAManager;
import com.rallavio.lib.streaming.ble.ota.OnOTAStateChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A caller updates a BLE pen's firmware with the bundled file (assets/firmware/V024.pg: a 16-byte
 * header, then 1000 payload bytes 0, 1, 2, ...). CRC values are CRC-16/XMODEM and CRC-8 (poly 7).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkOtaTest {
	Application app;
	BluetoothGatt gatt;
	BluetoothGattCallback sdk;
	BluetoothGattCharacteristic notify;
	/** Every write the host makes, as the pen receives it. */
	final LinkedBlockingQueue<byte[]> air = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		SdkPen.resetSdk();
		app = RuntimeEnvironment.getApplication();
		BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(pen).setBondState(BluetoothDevice.BOND_BONDED);
		PenManager.GetInstance(app).penConnect(new PGPen(PGPen.PEN_TYPE.ADP_611, "pen", ADDRESS, null, null, null), new SdkPen.Caller(), 1);

		gatt = shadowOf(pen).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_READ_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(pen).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

		sdk = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				air.add(c.getValue().clone());
				sdk.onCharacteristicWrite(g, c, status);
			}
		});
	}

	/** Each step of an update as the caller's listener hears it. */
	final LinkedBlockingQueue<String> steps = new LinkedBlockingQueue<>();
	final OnOTAStateChangeListener listener = new OnOTAStateChangeListener() {
		@Override public void onOTAInitailze(int size, int blockSize, int blocks) { steps.add("init " + size + " " + blockSize + " " + blocks); }
		@Override public void onOTATransferred(int sent, int stored, int sec) { steps.add("sent " + sent + " " + stored); }
		@Override public void onOTADone(int sec) { steps.add("done"); }
		@Override public void onOTAError() { steps.add("error"); }
	};

	/** The pen answers through a notification. */
	void pen(byte[] frame) {
		notify.setValue(frame);
		sdk.onCharacteristicChanged(gatt, notify);
	}

	byte[] written() throws InterruptedException {
		byte[] b = air.poll(5, TimeUnit.SECONDS);
		assertTrue("no write", b != null);
		return b;
	}

	/** An OTA command [cmd, n + 2, 0, crc8, data] in the host frame EF 01 len ... sum. */
	static byte[] ota(int command, int crc8, int... data) {
		int[] cmd = new int[data.length + 4];
		cmd[0] = command;
		cmd[1] = data.length + 2;
		cmd[3] = crc8;
		System.arraycopy(data, 0, cmd, 4, data.length);
		byte[] f = frame(1, cmd);
		f[0] = (byte) 0xEF;
		return f;
	}

	/** Reads one block's SEND_DATA fragments and its STORE request; returns the first fragment. */
	byte[] block(int fragments, int blockCrc8) throws InterruptedException {
		byte[] first = written();
		for (int i = 1; i < fragments; i++) assertEquals(0x32, written()[3]);
		assertArrayEquals(ota(0x34, blockCrc8), written());
		return first;
	}

	@Test
	public void firmwareUpdateRunsToDoneThroughOneRetry() throws Exception {
		// a pen at 0.2.3 gets the bundled 0.2.4; a pen at 0.3.0 is newer than it
		assertTrue(FirmwareInfo.IsNewFirmware(2, 3));
		assertFalse(FirmwareInfo.IsNewFirmware(3, 0));

		OTAManager ota = new OTAManager(app, listener, FirmwareInfo.getFirmware());

		ota.OTAInitMessageProcess();
		// OTA mode, then INIT with the payload size 1000 and its CRC-16 0x3F96
		assertArrayEquals(hostCommand(0x06, 0x07), written());
		assertArrayEquals(ota(0x30, 0x6A, 0xE8, 0x03, 0x00, 0x00, 0x96, 0x3F), written());
		assertEquals("init 1000 900 2", steps.poll(5, TimeUnit.SECONDS));

		pen(frame(0x31, 0x00));
		byte[] first = block(75, 0xAA);
		assertArrayEquals(ota(0x32, 0x44, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), first);
		// the pen reports a block CRC error: the same block goes again
		pen(frame(0x35, 0x07));
		assertArrayEquals(first, block(75, 0xAA));
		pen(frame(0x35, 0x00));
		block(9, 0x5F);
		assertEquals("sent 1000 1", steps.poll(5, TimeUnit.SECONDS));
		pen(frame(0x35, 0x00));
		assertArrayEquals(ota(0x36, 0x5F), written());
		assertEquals("sent 1000 1", steps.poll(5, TimeUnit.SECONDS));
		pen(frame(0x37, 0x00));
		assertEquals("done", steps.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void firmwareThatFailsToOpenOrRunsOutGivesNoBlock() throws Exception {
		// the pen takes the update, but the firmware file is missing: an error, no crash
		OTAManager ota = new OTAManager(app, listener, "V000.pg");
		ota.OTAInitMessageProcess();
		assertArrayEquals(hostCommand(0x06, 0x07), written());
		written();
		assertTrue(steps.poll(5, TimeUnit.SECONDS).startsWith("init"));
		pen(frame(0x31, 0x00));
		assertEquals("error", steps.poll(5, TimeUnit.SECONDS));
		ota.deintialize();

		// both blocks read; a restore moves only the count back, and the next block is empty
		OTABlockManager blocks = new OTABlockManager(app, FirmwareInfo.getFirmware());
		assertEquals(900, blocks.GetNextBlockStream().length);
		assertEquals(100, blocks.GetNextBlockStream().length);
		blocks.RestoreLastSentBlockStream();
		assertEquals(0, blocks.GetNextBlockStream().length);
		blocks.deinitialize();
	}
}
