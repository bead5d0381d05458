/*
 * Extends the channel command with a second device and channel, so the JSON names both ends of a
 * link. "device.id" and "channel.index" hold the first end, and "second.device.id" and
 * "second.channel.index" hold the second.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for the link of a channel of a device with a channel of a second device.
 */
public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceChannelCommandDTO {

    private static final String SECOND_DEVICE_ID = "second.device.id";

    private static final String SECOND_CHANNEL_INDEX = "second.channel.index";

    private String secondDeviceId;

    private int secondChannelIndex;

    @Override
    public void init(final JsonObject json) {
        super.init(json);
        this.secondDeviceId = json.getString(SECOND_DEVICE_ID);
        // As with the first end, an absent second index reads as 0 and an absent second id stays
        // null.
        this.secondChannelIndex = json.getInteger(SECOND_CHANNEL_INDEX, 0);
    }

    public String getSecondDeviceId() {
        return this.secondDeviceId;
    }

    public int getSecondChannelIndex() {
        return this.secondChannelIndex;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put(SECOND_DEVICE_ID, this.secondDeviceId).put(SECOND_CHANNEL_INDEX, this.secondChannelIndex);
    }
}
