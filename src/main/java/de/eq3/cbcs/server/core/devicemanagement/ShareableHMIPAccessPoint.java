package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point with the devices bound to it.
 */
public class ShareableHMIPAccessPoint implements Shareable {

    private final String id;

    private final long firstConnectionTimestamp;

    /**
     * Concurrent, so devices can be added while getDevices is iterated; that view reflects later
     * changes.
     */
    private final Map<String, ShareableHMIPDevice> devices = new ConcurrentHashMap<>();

    public ShareableHMIPAccessPoint(final String id, final long firstConnectionTimestamp) {
        this.id = id;
        this.firstConnectionTimestamp = firstConnectionTimestamp;
    }

    public String getID() {
        return this.id;
    }

    public long getFirstConnectionTimestamp() {
        return this.firstConnectionTimestamp;
    }

    public Collection<ShareableHMIPDevice> getDevices() {
        return this.devices.values();
    }

    /**
     * Binds the device to this access point, replacing a device of the same id.
     */
    public void addDevice(final ShareableHMIPDevice device) {
        // The back-reference is set before the put, so a device found in the map already points
        // here.
        device.setAccessPoint(this);
        this.devices.put(device.getID(), device);
    }

    /**
     * Adds a device loaded from a file. Its maintenance values (channel 0) stay with the device's
     * persistence; the access point keeps only the device.
     */
    public void addExistingDevice(final ShareableHMIPDevice device, final JsonObject maintenanceValues) {
        addDevice(device);
    }
}
