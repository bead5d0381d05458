package de.eq3.cbcs.devicemanagement.util;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import java.util.Arrays;
import java.util.Set;

/**
 * Finds devices by their radio address.
 */
public final class DeviceAddressingUtil {

    /**
     * The access point types (HMIP-HAP, HMIP-HAP-B1, HMIP-HAP-JS1, HMIPW-DRAP, HMIP-WLAN-HAP), which
     * route between the radio network and the LAN backbone.
     */
    private static final Set<DeviceTypeMapKey> BACKBONE_ROUTERS = Set.of(new DeviceTypeMapKey(1, 270),
            new DeviceTypeMapKey(6, 270), new DeviceTypeMapKey(1, 492), new DeviceTypeMapKey(1, 349),
            new DeviceTypeMapKey(1, 388));

    private DeviceAddressingUtil() {
        // Hidden constructor for utility class
    }

    /**
     * @return the device of the access point with that address, or null
     */
    public static IDevice getDeviceForAddress(final ShareableHMIPAccessPoint accessPoint, final byte[] address) {
        // Arrays compare by identity, so the scan compares contents; the first match wins.
        for (final ShareableHMIPDevice device : accessPoint.getDevices()) {
            if (Arrays.equals(device.getAddress(), address)) {
                return device;
            }
        }
        return null;
    }

    public static boolean isBackboneRouter(final int typeId, final int manufacturerCode) {
        // The key takes the manufacturer code first, the reverse of this method's parameter order.
        return BACKBONE_ROUTERS.contains(new DeviceTypeMapKey(manufacturerCode, typeId));
    }
}
