/*
 * Matches when the JVM os.arch property contains either of two tokens, compared without regard to
 * case as substrings rather than whole values.
 */
package com.zentavan.callrecordercore.device;

public class ArchMatcher implements Matcher {
	private String arch;
	private String altArch;

	public ArchMatcher(String s1, String s2) {
		this.arch = s1;
		this.altArch = s2;
	}

	@Override
	public boolean matches(DeviceInfo device) {
		// Example: tokens "ab" and "yz" against architecture "XYZ64" fail the first test and pass
		// the second, so the result is true.
		return device.getArchitecture().toLowerCase()
				.contains(arch.toLowerCase()) || device.getArchitecture().toLowerCase()
				.contains(altArch.toLowerCase());
	}

}
