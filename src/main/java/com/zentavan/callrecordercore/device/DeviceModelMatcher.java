/*
 * Compares Build.DEVICE, not the model, with the stored value, using exact, case-sensitive
 * equality.
 */
package com.zentavan.callrecordercore.device;

public class DeviceModelMatcher implements Matcher {

	private String device;

	public DeviceModelMatcher(String model) {
		this.device = model;
	}

	@Override
	public boolean matches(DeviceInfo device) {
		return device.getDevice().equals(this.device);
	}

}
