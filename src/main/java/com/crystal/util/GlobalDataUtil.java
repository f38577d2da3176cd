package com.crystal.util;

import android.app.Application;

/**
 * Application subclass holding two flags, network state and GPS state, each false until its setter
 * is called.
 */
public class GlobalDataUtil extends Application {
	private boolean NetWorkState;
	private boolean GPSState;


	public boolean getNetWorkState() {
		return this.NetWorkState;
	}
	public void setNetWorkState(boolean NetWorkState) {
		this.NetWorkState = NetWorkState;
	}


	public boolean getGPSState() {
		return this.GPSState;
	}
	public void setGPSState(boolean GPSState) {
		this.GPSState = GPSState;
	}

}
