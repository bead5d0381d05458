package de.eq3.cbcs.vertx.eventbus.firmware.update.dto;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

/**
 * The type of a device: its manufacturer code (1 for most types, 6 for HMIP-HAP-B1) and the type id
 * of that manufacturer. It is the key of the shared maps that hold data per device type.
 */
public record DeviceTypeMapKey(int manufacturerCode, int id) implements Shareable {

    /**
     * As a record it compares by both fields, so equal codes and ids find the same shared map
     * entry.
     */
    private static final String MANUFACTURER_CODE = "manufacturer.code";

    private static final String DEVICE_TYPE_ID = "device.type.id";

    public DeviceTypeMapKey(final JsonObject json) {
        // Both keys must be present: a missing one gives null, which throws NullPointerException
        // on unboxing.
        this(json.getInteger(MANUFACTURER_CODE), json.getInteger(DEVICE_TYPE_ID));
    }

    public int getManufacturerCode() {
        return this.manufacturerCode;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns the same id as getId.
     */
    public int getDeviceTypeID() {
        return this.id;
    }

    public JsonObject toJson() {
        return new JsonObject().put(MANUFACTURER_CODE, this.manufacturerCode).put(DEVICE_TYPE_ID, this.id);
    }
}
