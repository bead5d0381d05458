package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceDescription;

import io.vertx.core.shareddata.Shareable;

/**
 * The entry of the shared device types map for one type: the type's description, as the
 * device-description part of the server provides it.
 */
public class ShareableDeviceTypeList implements Shareable {

    /**
     * May be null; the device serializer then keeps the stored channel count and builds channels
     * without descriptions.
     */
    private final DeviceDescription deviceDescription;

    public ShareableDeviceTypeList(final DeviceDescription deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public DeviceDescription getDeviceDescription() {
        return this.deviceDescription;
    }
}
