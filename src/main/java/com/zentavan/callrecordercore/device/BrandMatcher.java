/*
 * Matches when Build.BRAND equals the given brand, ignoring case; a partial brand string never
 * matches.
 */
package com.zentavan.callrecordercore.device;

public class BrandMatcher implements Matcher {

	private String brand;

	public BrandMatcher(String brand) {
		this.brand = brand;
	}

	@Override
	public boolean matches(DeviceInfo device) {
		return device.getBrand().toLowerCase().equals(brand.toLowerCase());
	}

}
