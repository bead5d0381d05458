package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.shareddata.Shareable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The routes of one access point: the device addresses it reaches directly, as their RSSI reports
 * tell. A device is reached directly while its last RSSI is at least {@link #DIRECT_RSSI_THRESHOLD}.
 */
public class ShareableRouteManager implements Shareable {

    /**
     * Route state of a destination that the access point reaches directly.
     */
    private static final int DIRECTLY_REACHABLE = 0;

    /**
     * Route state of a destination that is not known to be reached directly.
     */
    private static final int NOT_DIRECTLY_REACHABLE = 1;

    /**
     * The weakest RSSI, in dBm, at which a device counts as reached directly.
     */
    private static final int DIRECT_RSSI_THRESHOLD = -85;

    /**
     * Shareable, so it can sit in a Vert.x local map. The concurrent set stands for being read and
     * written from several verticles.
     */
    private final Set<String> directlyReachable = ConcurrentHashMap.newKeySet();

    /**
     * Uses the same hex form as updateDirectReachableRssi, so the two agree on keys. The address
     * length is not checked here.
     */
    public int isDestinationReachable(final byte[] destination) {
        return this.directlyReachable.contains(ByteArrayUtils.getHexString(destination)) ? DIRECTLY_REACHABLE : NOT_DIRECTLY_REACHABLE;
    }

    /**
     * Takes an RSSI report of a device.
     *
     * @param rssi the RSSI in dBm, a negative value
     * @return true when the device has just become reached directly
     */
    public boolean updateDirectReachableRssi(final byte[] address, final byte rssi)
            throws InvalidParameterLengthException, InvalidEnumValueException {
        // The address must be exactly 3 bytes.
        ByteArrayUtils.validateParameterLength(address, 3, "Device address");
        // A signed byte, so -128 to -1 dBm are taken. Zero and above are rejected.
        if (rssi >= 0) {
            throw new InvalidEnumValueException("RSSI " + rssi + " is no value in dBm");
        }
        final String device = ByteArrayUtils.getHexString(address);
        // Example: -85 or -70 counts as direct, -86 does not. add is true only when the device was
        // not in the set yet, so repeated strong reports give false.
        if (rssi >= DIRECT_RSSI_THRESHOLD) {
            return this.directlyReachable.add(device);
        }
        // A weak report drops the device, whatever its earlier reports were.
        this.directlyReachable.remove(device);
        return false;
    }
}
