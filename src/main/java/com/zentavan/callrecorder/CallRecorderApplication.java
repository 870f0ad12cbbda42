package com.zentavan.callrecorder;

import android.app.Application;

import com.zentavan.callrecordercore.CallRecorderAppInitializer;

/**
 * Application class of the free edition: runs the one-time app start-up before any component.
 */
public class CallRecorderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		new CallRecorderAppInitializer().initializeApp(this);
	}
}
