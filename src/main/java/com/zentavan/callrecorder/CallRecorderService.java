/*
 * Records itself in the inherited instance field after base setup and reports no shake support.
 */
package com.zentavan.callrecorder;

import com.zentavan.callrecordercore.RecordingService;

public class CallRecorderService extends RecordingService {
	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
	}

    @Override
    public boolean hasShakeSupport() {
        return false;
    }
}
