/*
 * Combines several Matchers with logical AND, testing them in the order given and stopping at the
 * first one that fails; with no matchers it matches every device.
 */
package com.zentavan.callrecordercore.device;

public class AllMatcher implements Matcher {

	private Matcher[] matchers;

	public AllMatcher(Matcher... matchers) {
		this.matchers = matchers;
	}

	@Override
	public boolean matches(DeviceInfo deviceInfo) {
		for (Matcher matcher : matchers) {
			if (!matcher.matches(deviceInfo)) {
				return false;
			}
		}
		return true;
	}

}
