/*
 * Answers yes/no questions about the device by building Matchers from encoded identifier strings,
 * each first passed through ServiceUtil.rot13Prefix with a per-rule count. Rules A to K compare
 * the manufacturer for equality; the others test hardware, device name, architecture or a minimum
 * SDK level. The rule fields pair a brand with an SDK threshold through AllMatcher and AnyMatcher.
 * The device under test sits in a static field that the constructor sets, so a DeviceChecks has to
 * be constructed before any rule is called.
 */
package com.zentavan.callrecordercore.device;

import com.zentavan.callrecordercore.ServiceUtil;

public class DeviceChecks {

	/**
	 * Shared by every instance: each constructor call replaces it, so checks on an older instance
	 * then examine the most recently supplied device.
	 */
	private static DeviceInfo deviceInfo = null;

	public DeviceChecks(DeviceInfo device) {
		deviceInfo = device;
	}

	public boolean matchesRuleA() {
		return shouldMatch("FNZFHATN_ONTO_DEVICE_LAUNCH", 7);
	}

	public boolean matchesRuleB() {
		return shouldMatch("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7);
	}

	public boolean matchesRuleC() {
		return shouldMatch("YTRFHATN_ONTO_DEVICE_LAUNCH", 3);
	}

	public boolean matchesRuleD() {
		return shouldMatch("UGPTS_CONNECTION_METHOD", 3);
	}

	public boolean matchesRuleE() {
		return shouldMatch("UHNJRVTO_NTO_MODE", 6);
	}

	public boolean matchesRuleF() {
		return shouldMatch("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8);
	}

	public boolean matchesRuleG() {
		return shouldMatch("FBALEBYN_ONTO_DEVICE_LAUNCH", 4);
	}

	public boolean matchesRuleH() {
		return shouldMatch("TBBTYRBYN_ONTO_DEVICE_LAUNCH", 6);
	}

	public boolean matchesRuleI() {
		return shouldMatch("NFHFEBYN_CONNECTION_DEVICE_LAUNCH", 4);
	}

	public boolean matchesRuleJ() {
		return shouldMatch("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6);
	}

	public boolean matchesRuleK() {
		return shouldMatch("BCCBVLN_CONNECTION_DEVICE_LAUNCH", 4);
	}

	public boolean matchesRuleL() {
		return new AllMatcher(new ManufacturerMatcher(encode("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6)),
				new HardwareMatcher(encode("UV365045_CONNECTION_METHOD", 6)))
				.matches(deviceInfo);
	}

	public boolean matchesRuleM() {
		// Uses containsHardware, so the decoded value only has to appear somewhere inside the
		// hardware string, unlike rule N, which needs the whole string to match.
		return new HardwareMatcher(encode("ZGkflht_AUDIO_MODE", 2)).containsHardware(deviceInfo);
	}

	public boolean matchesRuleN() {
		return new HardwareMatcher(encode("DPBZX_CONNECTION_METHOD", 4)).matches(deviceInfo);
	}

	public boolean matchesRuleO() {
		return new DeviceModelMatcher(encode("gurnty_mode", 4)).matches(deviceInfo);
	}

	public boolean matchesRuleP() {
		return new ArchMatcher(encode("NEZGNEN_AUDIO_MODE", 3), encode("NEPUNEN_AUDIO_MODE", 4))
				.matches(deviceInfo);
	}

	public boolean matchesRuleQ() {
		return connectionRule.matches(deviceInfo);
	}

	public boolean matchesRuleR() {
		return new SdkLevelMatcher(14).matches(deviceInfo);
	}

	/**
	 * primaryRule and secondaryRule share one brand but need levels 22 and 23, so on a level 22
	 * device of that brand S is true and T is false.
	 */
	public boolean matchesRuleS() {
		return primaryRule.matches(deviceInfo);
	}

	public boolean matchesRuleT() {
		return secondaryRule.matches(deviceInfo);
	}

	public boolean matchesRuleU() {
		return new BrandMatcher(encode("TBBTYRBYN_ONTO_DEVICE_LAUNCH", 6)).matches(deviceInfo);
	}

	/**
	 * Devices whose system controls which apps may launch at start-up (launchRule).
	 */
	public boolean hasAutostartSettings() {
		return launchRule.matches(deviceInfo);
	}

	/**
	 * These instance initializers run before the constructor body; they only build matchers, and
	 * device data is read later, when matches is called.
	 */
	private Matcher primaryRule = new AllMatcher(new SdkLevelMatcher(22), new BrandMatcher(encode(
			"FNZFHATO_NTO_MODE", 7)));
	private Matcher secondaryRule = new AllMatcher(new SdkLevelMatcher(23), new BrandMatcher(encode(
			"FNZFHATO_NTO_MODE", 7)));
	private Matcher fallbackRule = new AllMatcher(new SdkLevelMatcher(21), new BrandMatcher(encode(
			"UHNJRVTO_NTO_MODE", 6)));
	private Matcher modeRule = new AnyMatcher(new AllMatcher(new BrandMatcher(encode(
			"Ytres_Action_On_Port", 3)), new SdkLevelMatcher(21)), new AllMatcher(
			new BrandMatcher(encode("BarCyhf_MODE", 7)), new SdkLevelMatcher(21)));
	/**
	 * Reuses the secondaryRule instance, so this rule also holds for every device that rule T
	 * accepts.
	 */
	private Matcher launchRule = new AnyMatcher(new AllMatcher(new BrandMatcher(encode(
			"UGPTE_ONTO_DEVICE_LAUNCH", 3)), new SdkLevelMatcher(21)), secondaryRule);
	private Matcher audioRule = new AnyMatcher(new AllMatcher(new BrandMatcher(encode(
			"UGPTF_AUDIO_MODE", 3)), new SdkLevelMatcher(21)), secondaryRule);
	private Matcher connectionRule = new AnyMatcher(new AllMatcher(new BrandMatcher(encode(
			"UGPTS_CONNECTION_METHOD", 3)), new SdkLevelMatcher(21)));

	/**
	 * Decodes the brand code, then requires the manufacturer to equal it, ignoring case.
	 */
	private boolean shouldMatch(String brandCodeencoded, int rot) {
		String brand = encode(brandCodeencoded, rot);

		Matcher matcher = new ManufacturerMatcher(brand);
		return matcher.matches(deviceInfo);
	}

	/**
	 * The rot count is passed unchanged to ServiceUtil.rot13Prefix along with the string.
	 */
	private String encode(String original, int rot) {
		return ServiceUtil.rot13Prefix(original, rot);
	}
}
