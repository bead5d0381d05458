package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

/**
 * Commands of the firmware update subsystem.
 */
public enum OTAUCommandType {
    /**
     * Sent by name in command.type, so renaming a constant changes the message.
     */
    FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES,
    FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE
}
