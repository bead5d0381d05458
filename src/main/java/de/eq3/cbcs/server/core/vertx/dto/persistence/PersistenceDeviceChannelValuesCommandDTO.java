/*
 * Adds a channel's configuration values, as one JSON object under "values", to the channel
 * command.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * A persistence command with configuration values of one channel of a device.
 */
public class PersistenceDeviceChannelValuesCommandDTO extends PersistenceDeviceChannelCommandDTO {

    private static final String VALUES = "values";

    private JsonObject values = new JsonObject();

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // An absent key gives an empty object, so getValues then returns an empty map.
        this.values = json.getJsonObject(VALUES, new JsonObject());
    }

    public Map<String, Object> getValues() {
        return this.values.getMap();
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(VALUES, this.values);
    }
}
