package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A command on event-bus address persistence.hmip.
 */
public interface IPersistenceCommandDTO {

    /**
     * Fills this command from JSON that toJson produced.
     */
    void init(JsonObject json);

    PersistenceCommandType getCommandType();

    JsonObject toJson();
}
