/*
 * Carries a persistence command's type as JSON under "command.type", by enum name. Each subclass
 * calls super first in init and toJson, so every level adds its own keys to one shared object.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command with no argument but its type.
 */
public class PersistenceBaseCommandDTO implements IPersistenceCommandDTO {

    private static final String COMMAND_TYPE = "command.type";

    private PersistenceCommandType commandType;

    public PersistenceBaseCommandDTO() {
    }

    public PersistenceBaseCommandDTO(final PersistenceCommandType commandType) {
        this.commandType = commandType;
    }

    @Override
    public void init(final JsonObject json) {
        // A missing key or an unknown name makes valueOf throw, so the JSON must carry a valid
        // constant name.
        this.commandType = PersistenceCommandType.valueOf(json.getString(COMMAND_TYPE));
    }

    @Override
    public PersistenceCommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public JsonObject toJson() {
        // Needs a type from init or the typed constructor; the no-argument constructor leaves it
        // null.
        return new JsonObject().put(COMMAND_TYPE, this.commandType.name());
    }
}
