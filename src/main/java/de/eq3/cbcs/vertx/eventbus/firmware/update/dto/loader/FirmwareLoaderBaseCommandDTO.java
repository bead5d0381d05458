/*
 * Reads the command type from a received JSON command. Construct the object first, then call init
 * before getCommandType.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

import io.vertx.core.json.JsonObject;

/**
 * A command to the firmware pack loader, received on firmware.update.loader.command.
 */
public class FirmwareLoaderBaseCommandDTO {

    public static final String COMMAND_TYPE = "command.type";

    private FirmwareLoaderCommandType commandType;

    public void init(final JsonObject json) {
        // Enum.valueOf throws an IllegalArgumentException for an unknown name and a
        // NullPointerException when command.type is missing.
        this.commandType = FirmwareLoaderCommandType.valueOf(json.getString(COMMAND_TYPE));
    }

    public FirmwareLoaderCommandType getCommandType() {
        return this.commandType;
    }
}
