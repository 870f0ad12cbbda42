/*
 * Matches when Build.MANUFACTURER equals the given name, ignoring case; DeviceChecks uses it for
 * rules A through L.
 */
package com.zentavan.callrecordercore.device;

public class ManufacturerMatcher implements Matcher {

	private String manufacturer;

	public ManufacturerMatcher(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	@Override
	public boolean matches(DeviceInfo device) {
		return device.getManufacturer().toLowerCase().equals(manufacturer.toLowerCase());
	}

}
