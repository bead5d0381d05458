package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

/**
 * Commands of the firmware pack loader.
 */
public enum FirmwareLoaderCommandType {
    /**
     * Read by name from command.type, so the text must match exactly, case included.
     */
    FIRMWARE_UPDATE_COMMAND_LOAD_ALL,
    FIRMWARE_UPDATE_COMMAND_LOAD_TYPE
}
