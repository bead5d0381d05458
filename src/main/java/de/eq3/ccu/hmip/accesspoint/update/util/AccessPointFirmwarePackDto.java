package de.eq3.ccu.hmip.accesspoint.update.util;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.shareddata.Shareable;

/**
 * An access point firmware pack: the zip file, the firmware version it carries and the device type
 * it is loaded for.
 */
public class AccessPointFirmwarePackDto implements Shareable {

	private final String packFile;

	private final FirmwareVersion availableApplicationVersion;

	/**
	 * Not final and null until setDeviceType runs. As a Shareable it is held in a local map as
	 * this object, not a copy.
	 */
	private DeviceTypeMapKey deviceType;

	public AccessPointFirmwarePackDto(final String packFile, final FirmwareVersion availableApplicationVersion) {
		this.packFile = packFile;
		this.availableApplicationVersion = availableApplicationVersion;
	}

	public FirmwareVersion getAvailableApplicationVersion() {
		return this.availableApplicationVersion;
	}

	public void setDeviceType(final DeviceTypeMapKey deviceType) {
		this.deviceType = deviceType;
	}
}
