/*
 * Adds a channel index under "channel.index" to the device command's JSON. It is read after the
 * type and the device id.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for one channel of a device.
 */
public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO {

    private static final String CHANNEL_INDEX = "channel.index";

    private int channelIndex;

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        // A missing index reads as 0.
        this.channelIndex = json.getInteger(CHANNEL_INDEX, 0);
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(CHANNEL_INDEX, this.channelIndex);
    }
}
