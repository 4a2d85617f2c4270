// Stand-in for the ThinkGear library's EEG power: one row's eight bands.
package com.obrozo.thinkgear;

public class TGEegPower {
	public int delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, midGamma;
}
