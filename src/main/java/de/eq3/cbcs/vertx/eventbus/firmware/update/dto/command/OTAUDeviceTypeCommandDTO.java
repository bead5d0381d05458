/*
 * Adds the device type to the base command's JSON, for commands such as
 * FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.json.JsonObject;

/**
 * A command to the firmware update subsystem for the devices of one type.
 */
public class OTAUDeviceTypeCommandDTO extends OTAUBaseCommandDTO {

    private final DeviceTypeMapKey deviceType;

    public OTAUDeviceTypeCommandDTO(final String callerId, final int transactionId, final OTAUCommandType commandType,
            final DeviceTypeMapKey deviceType) {
        super(callerId, transactionId, commandType);
        this.deviceType = deviceType;
    }

    @Override
    public JsonObject toJson() {
        // The device type is nested under device.type as an object with manufacturer.code and
        // device.type.id, for example {"manufacturer.code":1,"device.type.id":258}.
        return super.toJson().put("device.type", this.deviceType.toJson());
    }
}
