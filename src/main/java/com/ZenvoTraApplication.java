/*
 * Starts Crashlytics crash reporting through Fabric once, when the app process starts, before any
 * activity runs.
 */
package com;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ZenvoTraApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
	}
}
