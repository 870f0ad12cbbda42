/*
 * Records itself in the inherited instance field after base setup and reports shake support.
 */
package com.zentavan.service;

import com.zentavan.callrecordercore.RecordingService;

public class RecorderService extends RecordingService {
	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
	}

	@Override
	public boolean hasShakeSupport() {
		return true;
	}
}
