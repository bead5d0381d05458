package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

/**
 * A device of the radio system.
 */
public interface IDevice {

    String getID();

    /**
     * The key to the shared device types map that holds the type's description.
     */
    DeviceTypeMapKey getDeviceType();
}
