/*
 * An Android activity hosting the Unity player that owns a headset connection over the default
 * Bluetooth adapter and caches its latest readings in public fields. onCreate builds the TGDevice
 * with the handler below. The device posts messages to that handler, which maps connection states
 * to this class's own codes and stores each reading. Callers start a link with connectWithRaw or
 * connectNoRaw, then poll the getters. Only the last value of each reading is kept.
 */
package com.obrozo.unitythinkgear;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obrozo.thinkgear.TGDevice;
import com.obrozo.thinkgear.TGEegPower;
import com.unity3d.player.UnityPlayerActivity;

public class UnityThinkGear extends UnityPlayerActivity {

	private BluetoothAdapter bluetoothAdapter;
	private TGDevice tgDevice;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;  
	public static final int STATE_NOT_FOUND = 3;     
    public static final int STATE_NOT_PAIRED = 4; 
    public static final int STATE_DISCONNECTED = 5;
    public static final int LOW_BATTERY = 6;
    public static final int BULETOOTH_ERROR = 7;
    
    /**
     * Holds one of the codes above. A low-battery message overwrites it, so a connected state is
     * hidden until the next state-change message arrives.
     */
    public int connectState = STATE_IDLE;
	public int meditation = 0;
	public int attention = 0;
	/**
	 * Starts at 200 until the first poor-signal message replaces it.
	 */
	public int poorSignalValue = 200;
	public float delta = 0;
	public float theta = 0;
	public float lowAlpha = 0;
	public float highAlpha = 0;
	public float lowBeta = 0;
	public float highBeta = 0;
	public float lowGamma = 0;
	public float highGamma = 0;
	public float raw = 0;
	public float blink = 0;
	public int heartRate = 0;
	public int rawCount = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter tgDevice stays null, which is why the connect, disconnect and
		// onDestroy paths check it before use.
		if(bluetoothAdapter == null) {
			connectState = BULETOOTH_ERROR;
		}
		else {
			tgDevice = new TGDevice(bluetoothAdapter, handler);
		}
	}
	
	/**
	 * As a field initializer this runs before onCreate, so the handler already exists when it is
	 * passed to the TGDevice constructor. The no-argument Handler binds to the creating thread's
	 * looper, which is the activity's main thread, so all fields are written on that thread.
	 */
	private final  Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case TGDevice.MSG_STATE_CHANGE:
				switch (msg.arg1) {
				case TGDevice.STATE_CONNECTING:
					connectState = STATE_CONNECTING;		
					break;
				case TGDevice.STATE_CONNECTED:			
					connectState = STATE_CONNECTED;
					// Streaming starts only once the device reports it is connected.
					tgDevice.start();
					break;
				case TGDevice.STATE_DISCONNECTED:
					connectState = STATE_DISCONNECTED;
					break;
				case TGDevice.STATE_NOT_FOUND:
					connectState = STATE_NOT_FOUND;	
					break;
				case TGDevice.STATE_NOT_PAIRED:
					connectState = STATE_NOT_PAIRED;
					break;
				default:
					break;
				}
				break;
			case TGDevice.MSG_POOR_SIGNAL:
				poorSignalValue = msg.arg1;
				break;
			case TGDevice.MSG_HEART_RATE:
				heartRate = msg.arg1;
				break;
			case TGDevice.MSG_ATTENTION:
				attention = msg.arg1;
				break;
			case TGDevice.MSG_MEDITATION:
				meditation = msg.arg1;
				break;
			case TGDevice.MSG_BLINK:
				blink = msg.arg1;
				break;
			case TGDevice.MSG_RAW_COUNT:
				rawCount = msg.arg1;
				break;
			case TGDevice.MSG_LOW_BATTERY: 
				connectState = LOW_BATTERY;
				break;
			// The int argument is widened to float.
			case TGDevice.MSG_RAW_DATA:  
				raw = msg.arg1;
				break;
			case TGDevice.MSG_EEG_POWER:
				// The message object must be a TGEegPower for this cast to succeed.
				TGEegPower p = (TGEegPower) msg.obj;
				delta = p.delta;
				theta = p.theta;
				lowGamma = p.lowGamma;
				lowBeta = p.lowBeta;
				lowAlpha = p.lowAlpha;
				// The high-gamma field takes the device's midGamma value.
				highGamma = p.midGamma;
				highBeta = p.highBeta;
				highAlpha = p.highAlpha;
				break;
			default:
				break;
		}
			}
	};
	
	
	protected void onDestroy() {
		if(tgDevice != null)
			tgDevice.close();
		super.onDestroy();
	}

	
	/**
	 * The empty body swallows the back button, so it does not finish the activity.
	 */
	public void onBackPressed(){ }
	
	protected void onResume(){
	
		 super.onResume();
		
	 }
	
	protected void onStop() {
		 super.onStop();
		 
	 }
	
	public void connectWithRaw() {
		if(tgDevice == null)
			return;
		// Calling connect again while connecting or connected is skipped. The boolean argument
		// selects whether raw data is requested.
		if(tgDevice.getState() != TGDevice.STATE_CONNECTING && tgDevice.getState() != TGDevice.STATE_CONNECTED)
            tgDevice.connect(true);
	}	
	
	public void connectNoRaw() {
		if(tgDevice == null)
			return;
		if(tgDevice.getState() != TGDevice.STATE_CONNECTING && tgDevice.getState() != TGDevice.STATE_CONNECTED)
            tgDevice.connect(false);
	}
	
	/**
	 * The cached readings keep their last values after close.
	 */
	public void disconnect() {
		if(tgDevice != null)
			tgDevice.close();
	}
	
	public int getConnectState() {
		return connectState;
	}
	
	public int getMeditation() {
		return meditation;
	}
	
	public int getAttention() {
		return attention;
	}
	
	public int getPoorSignalValue() {
		return poorSignalValue;
	}
	
	public float getDelta() {
		return delta;
	}
	
	public float getTheta() {
		return theta;
	}
	
	public float getLowAlpha() {
		return lowAlpha;
	}
	
	public float getHighAlpha() {
		return highAlpha;
	}
	
	public float getLowBeta() {
		return lowBeta;
	}
	
	public float getHighBeta() {
		return highBeta;
	}

	public float getLowGamma() {
		return lowGamma;
	}
	
	public float getHighGamma() {
		return highGamma;
	}
	
	public float getRaw() {
		return raw;
	}
	
	public float getBlink() {
		return blink;
	}
	
	public int getHeartRate() {
		return heartRate;
	}
	
	public int getRawCount() {
		return rawCount;
	}
	

}
