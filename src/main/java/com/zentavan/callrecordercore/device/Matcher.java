/*
 * A single yes/no test on a DeviceInfo, implemented by the field matchers and combined by
 * AllMatcher and AnyMatcher.
 */
package com.zentavan.callrecordercore.device;

public interface Matcher {

	boolean matches(DeviceInfo deviceInfo);

}
