// Stand-in for the ThinkGear device library, which no registry serves.
package com.obrozo.thinkgear;

import android.bluetooth.*;
import android.os.Handler;

import java.io.*;
import java.util.UUID;

public class TGDevice {
	public static final int STATE_IDLE = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2, STATE_NOT_FOUND = 3,
			STATE_NOT_PAIRED = 4, STATE_DISCONNECTED = 5;
	// A reading's message takes its code in the stream.
	public static final int MSG_STATE_CHANGE = 0, MSG_POOR_SIGNAL = 2, MSG_HEART_RATE = 3, MSG_ATTENTION = 4,
			MSG_MEDITATION = 5, MSG_BLINK = 0x16, MSG_RAW_DATA = 0x80, MSG_EEG_POWER = 0x83, MSG_RAW_COUNT = 6,
			MSG_LOW_BATTERY = 7;
	static final int LOW_BATTERY_MARK = 20;

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private volatile int state;
	private BluetoothSocket socket;
	private boolean raw;
	private int rawCount;

	public TGDevice(BluetoothAdapter adapter, Handler handler) {
		this.adapter = adapter;
		this.handler = handler;
	}

	public int getState() {
		return state;
	}

	private synchronized void setState(int s) {
		state = s;
		post(MSG_STATE_CHANGE, s, null);
	}

	private void post(int what, int arg1, Object obj) {
		handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	public void connect(boolean rawEnabled) {
		raw = rawEnabled;
		setState(STATE_CONNECTING);
		new Thread(() -> {
			for (BluetoothDevice d : adapter.getBondedDevices())
				if (String.valueOf(d.getName()).matches("(MindWave|MindSet).*")) {
					try {
						socket = d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
						socket.connect();
						setState(STATE_CONNECTED);
					} catch (IOException e) {
						setState(STATE_NOT_FOUND);
					}
					return;
				}
			setState(STATE_NOT_PAIRED);
		}).start();
	}

	public void start() {
		new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				int[] p = new int[170];
				while (true) {
					if (in.readUnsignedByte() != 0xAA || in.readUnsignedByte() != 0xAA)
						continue;
					int len = in.readUnsignedByte();
					while (len == 0xAA)
						len = in.readUnsignedByte();
					if (len > 169)
						continue;
					int sum = 0;
					for (int i = 0; i < len; i++)
						sum += p[i] = in.readUnsignedByte();
					if ((~sum & 0xFF) == in.readUnsignedByte())
						parse(p, len);
				}
			} catch (IOException e) {
			}
			disconnected();
		}).start();
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		disconnected();
	}

	private synchronized void disconnected() {
		if (state == STATE_CONNECTED)
			setState(STATE_DISCONNECTED);
	}

	private void parse(int[] p, int len) {
		for (int i = 0; i < len;) {
			int code = p[i++];
			if (code == 0x55)
				continue;
			int n = code >= 0x80 ? p[i++] : 1;
			if (i + n > len)
				return;
			switch (code) {
			case 0x01:
				if (p[i] < LOW_BATTERY_MARK)
					post(MSG_LOW_BATTERY, p[i], null);
				break;
			case 0x02: case 0x03: case 0x04: case 0x05: case 0x16:
				post(code, p[i], null);
				break;
			case 0x80:
				if (raw) {
					rawCount++;
					post(MSG_RAW_DATA, (short) (p[i] << 8 | p[i + 1]), null);
				}
				break;
			case 0x83:
				TGEegPower e = new TGEegPower();
				e.delta = band(p, i, 0);
				e.theta = band(p, i, 1);
				e.lowAlpha = band(p, i, 2);
				e.highAlpha = band(p, i, 3);
				e.lowBeta = band(p, i, 4);
				e.highBeta = band(p, i, 5);
				e.lowGamma = band(p, i, 6);
				e.midGamma = band(p, i, 7);
				if (raw)
					post(MSG_RAW_COUNT, rawCount, null);
				rawCount = 0;
				post(MSG_EEG_POWER, 0, e);
				break;
			}
			i += n;
		}
	}

	private static int band(int[] p, int i, int k) {
		i += 3 * k;
		return p[i] << 16 | p[i + 1] << 8 | p[i + 2];
	}
}
