/*
 * Matches when the running SDK level is at least the threshold, read statically rather than from
 * the argument; for example, a threshold of 21 matches on level 23.
 */
package com.zentavan.callrecordercore.device;

public class SdkLevelMatcher implements Matcher {

	private int sdk;

	public SdkLevelMatcher(int sdk) {
		this.sdk = sdk;
	}

	@Override
	public boolean matches(DeviceInfo deviceInfo) {
		return DeviceInfo.getSdkVersion() >= sdk;
	}

}
