/*
 * Adds the access point id to the base persistence command and carries it to and from JSON under
 * accesspoint.id.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for one access point.
 */
public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO {

    private static final String ACCESS_POINT_ID = "accesspoint.id";

    private String accessPointId;

    /**
     * Leaves every field unset until init fills it from JSON.
     */
    public PersistenceAccessPointCommandDTO() {
    }

    public PersistenceAccessPointCommandDTO(final PersistenceCommandType commandType, final String accessPointId) {
        super(commandType);
        this.accessPointId = accessPointId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // The base fields are read first. A message without this key gives a null id.
        this.accessPointId = json.getString(ACCESS_POINT_ID);
    }

    public String getAccessPointId() {
        return this.accessPointId;
    }

    @Override
    public JsonObject toJson() {
        // Extends the base JSON, so the command type and the id travel in one object.
        return super.toJson().put(ACCESS_POINT_ID, this.accessPointId);
    }
}
