/*
 * Reads a loader command for one device type, such as FIRMWARE_UPDATE_COMMAND_LOAD_TYPE, from
 * JSON.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;

/**
 * A command to the firmware pack loader for one device type.
 */
public class FirmwareLoaderDeviceTypeCommandDTO extends FirmwareLoaderBaseCommandDTO {

    private static final String DEVICE_TYPE = "device.type";

    private DeviceTypeMapKey deviceType;

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // The nested object needs both manufacturer.code and device.type.id, because the
        // DeviceTypeMapKey constructor unboxes them into ints and throws on a missing key.
        this.deviceType = new DeviceTypeMapKey(json.getJsonObject(DEVICE_TYPE));
    }

    public DeviceTypeMapKey getDeviceType() {
        return this.deviceType;
    }
}
