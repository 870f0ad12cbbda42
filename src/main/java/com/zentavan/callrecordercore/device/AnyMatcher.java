/*
 * Combines several Matchers with logical OR, returning true at the first one that matches in the
 * order given; with no matchers it never matches.
 */
package com.zentavan.callrecordercore.device;

public class AnyMatcher implements Matcher {

	private Matcher[] matchers;

	public AnyMatcher(Matcher... matchers) {
		this.matchers = matchers;
	}

	@Override
	public boolean matches(DeviceInfo deviceInfo) {
		for (Matcher matcher : matchers) {
			if (matcher.matches(deviceInfo)) {
				return true;
			}
		}
		return false;
	}

}
