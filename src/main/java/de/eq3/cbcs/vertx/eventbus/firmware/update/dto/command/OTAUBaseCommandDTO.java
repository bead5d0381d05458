/*
 * Builds the JSON of a command to the firmware update subsystem from a caller id, a transaction id
 * and a command type. Subclasses extend this JSON with their own keys.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command to the firmware update subsystem, sent on firmware.update.subsystem.command.
 */
public class OTAUBaseCommandDTO {

    private final String callerId;

    private final int transactionId;

    private final OTAUCommandType commandType;

    public OTAUBaseCommandDTO(final String callerId, final int transactionId, final OTAUCommandType commandType) {
        this.callerId = callerId;
        this.transactionId = transactionId;
        this.commandType = commandType;
    }

    public JsonObject toJson() {
        // The command type is written by its enum name, for example
        // FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES, so a null command type throws a
        // NullPointerException here.
        return new JsonObject().put("caller.id", this.callerId).put("transaction.id", this.transactionId)
                .put("command.type", this.commandType.name());
    }
}
