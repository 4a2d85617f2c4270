/*
 * Drives the UnityThinkGear activity under Robolectric the way a Unity script would, with a
 * shadowed bonded Bluetooth device playing the headset. pair registers the device and returns a
 * stream whose writes become the headset's bytes, and packet builds framed packets to write there.
 * until polls a condition while running the main looper, so handler messages posted from reader
 * threads reach the activity. The start test connects with raw data, feeds one reading packet and
 * one band packet, prints every getter, then disconnects.
 */
package com.obrozo.unitythinkgear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.os.Looper;
import java.io.OutputStream;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The start: a Unity script's calls on UnityThinkGear, with a stand-in headset. */
@RunWith(RobolectricTestRunner.class)
public class UnityThinkGearExample {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
	 * activity.
	 */
	final UnityThinkGear game = launch();
	/**
	 * Band packet: code 0x83, length 24, then eight three-byte big-endian values, so delta is
	 * 1,0,0 = 65536, theta is 0,2,0 = 512, and the last six bands are 3 to 8.
	 */
	static final int[] BANDS = {0x83, 24, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8};

	static UnityThinkGear launch() {
		return Robolectric.buildActivity(UnityThinkGear.class).setup().get();
	}

	/**
	 * Frames a payload as AA AA, length, payload, checksum; for packet(0x04, 99) the sum is 0x67,
	 * so the checksum byte is 0x98.
	 */
	static byte[] packet(int... payload) {
		byte[] b = new byte[payload.length + 4];
		b[0] = b[1] = (byte) 0xAA;
		b[2] = (byte) payload.length;
		int sum = 0;
		for (int i = 0; i < payload.length; i++)
			sum += b[i + 3] = (byte) payload[i];
		b[b.length - 1] = (byte) ~sum;
		return b;
	}

	static OutputStream pair(String name) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:13:EF:00:00:01");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Set.of(device));
		// Each write to the returned feeder becomes input on the shadow socket, as if the headset
		// had sent those bytes.
		return shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
	}

	static void until(BooleanSupplier condition) throws Exception {
		// Waits about 5 s at most (500 rounds of 10 ms), idling the main looper each round so
		// posted messages are delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	void state(int s) throws Exception {
		until(() -> game.getConnectState() == s);
	}

	@Test
	public void start() throws Exception {
		OutputStream headset = pair("MindWave Mobile");
		game.connectWithRaw();
		state(UnityThinkGear.STATE_CONNECTED);
		// The second raw sample, 0xFF38, read as a signed short gives -200.
		headset.write(packet(0x02, 0, 0x04, 63, 0x05, 48, 0x16, 85, 0x80, 2, 1, 0, 0x80, 2, 0xFF, 0x38));
		headset.write(packet(BANDS));
		until(() -> game.getDelta() > 0);
		for (var getter : UnityThinkGear.class.getDeclaredMethods())
			if (getter.getName().startsWith("get"))
				System.out.println(getter.getName() + " " + getter.invoke(game));
		game.disconnect();
		state(UnityThinkGear.STATE_DISCONNECTED);
		System.out.println("after disconnect: " + game.getConnectState());
	}
}
