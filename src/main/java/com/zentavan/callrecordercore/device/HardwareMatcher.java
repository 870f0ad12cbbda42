/*
 * Tests Build.HARDWARE against a value while ignoring case: matches needs the whole string to be
 * equal, while containsHardware accepts the value anywhere inside it.
 */
package com.zentavan.callrecordercore.device;

public class HardwareMatcher implements Matcher {

	private String hardware;

	public HardwareMatcher(String hardware) {
		this.hardware = hardware;
	}

	@Override
	public boolean matches(DeviceInfo device) {
		return device.getHardware().toLowerCase().equals(hardware.toLowerCase());
	}

	public boolean containsHardware(DeviceInfo device) {
		return device.getHardware().toLowerCase().contains(hardware.toLowerCase());
	}
}
