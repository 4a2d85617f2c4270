/*
 * Inherits the example's helpers and its start test, then checks each value and state that
 * UnityThinkGear exposes. Each test pairs a shadow device, connects, waits for a state and writes
 * packets.
 */
package com.obrozo.unitythinkgear;

import static com.obrozo.unitythinkgear.UnityThinkGear.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

// The start example runs here too.
public class UnityThinkGearTest extends UnityThinkGearExample {
	@Test
	public void withoutBluetoothNothingConnects() {
		// With Bluetooth unsupported, connect and disconnect still return normally, and the state
		// they leave is BULETOOTH_ERROR.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		UnityThinkGear off = launch();
		off.connectWithRaw();
		off.disconnect();
		assertEquals(BULETOOTH_ERROR, off.getConnectState());
	}

	@Test
	public void connectWithRawReadsEveryValue() throws Exception {
		assertEquals(STATE_IDLE, game.getConnectState());
		game.onBackPressed();
		assertFalse(game.isFinishing());
		OutputStream headset = pair("MindWave Mobile");
		game.connectWithRaw();
		state(STATE_CONNECTED);
		// 0x55 is skipped, 0x86 with length 2 is stepped over, two raw samples give rawCount 2,
		// and battery level 5 falls below the mark of 20, which is why LOW_BATTERY is awaited
		// below.
		headset.write(packet(0x02, 26, 0x55, 0x03, 72, 0x04, 63, 0x86, 2, 9, 9, 0x05, 48, 0x16, 85, 0x80, 2, 1, 0,
				0x80, 2, 0xFF, 0x38, 0x01, 5));
		headset.write(packet(BANDS));
		until(() -> game.delta > 0);
		assertArrayEquals(new float[] {26, 72, 63, 48, 85, -200, 2, 65536, 512, 3, 4, 5, 6, 7, 8},
				new float[] {game.poorSignalValue, game.heartRate, game.attention, game.meditation, game.blink, game.raw,
						game.rawCount, game.delta, game.theta, game.lowAlpha, game.highAlpha, game.lowBeta,
						game.highBeta, game.lowGamma, game.highGamma}, 0);
		state(LOW_BATTERY);
	}

	@Test
	public void connectNoRawAndFailures() throws Exception {
		// The name Phone fails the MindWave/MindSet name match, so connecting ends in
		// STATE_NOT_PAIRED.
		pair("Phone");
		game.connectNoRaw();
		state(STATE_NOT_PAIRED);
		OutputStream headset = pair("MindSet");
		game.connectNoRaw();
		state(STATE_CONNECTED);
		byte[] bad = packet(0x04, 99);
		// Changing the payload byte from 99 to 100 breaks the checksum, so the packet is dropped
		// and attention stays 0.
		bad[4]++;
		headset.write(bad);
		headset.write(packet(0x80, 2, 1, 0, 0x05, 7));
		until(() -> game.meditation == 7);
		// No raw mode, so the 0x80 sample is ignored and raw also stays 0.
		assertEquals(0, game.attention + game.raw, 0);
		headset.close();
		state(STATE_DISCONNECTED);
		game.disconnect();
		game.connectNoRaw();
		// Connecting again after the socket was closed ends in STATE_NOT_FOUND.
		state(STATE_NOT_FOUND);
	}
}
