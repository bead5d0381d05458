package de.eq3.ccu.hmip.accesspoint.update.util;

/**
 * A firmware version major.minor.patch.
 */
public record FirmwareVersion(int major, int minor, int patch) {

	/**
	 * The version as one int, major * 65536 + minor * 256 + patch, as the loader compares them.
	 */
	public int getVersionAsInt() {
		// 1.2.3 gives 65536 + 512 + 3 = 66051. Minor and patch must stay below 256 for the order
		// to hold.
		return this.major * 65536 + this.minor * 256 + this.patch;
	}
}
