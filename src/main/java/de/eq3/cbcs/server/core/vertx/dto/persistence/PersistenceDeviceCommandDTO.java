/*
 * Adds the id of one device, under "device.id", to the command type. It is built either from JSON
 * by init or directly with both values for sending.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for one device.
 */
public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO {

    private static final String DEVICE_ID = "device.id";

    private String deviceId;

    public PersistenceDeviceCommandDTO() {
    }

    public PersistenceDeviceCommandDTO(final PersistenceCommandType commandType, final String deviceId) {
        super(commandType);
        this.deviceId = deviceId;
    }

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // An absent id stays null, and toJson then writes a null entry.
        this.deviceId = json.getString(DEVICE_ID);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(DEVICE_ID, this.deviceId);
    }
}
