package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone;

/**
 * Answers the radio module's questions on routes and takes its RSSI reports.
 */
public interface IBackboneSubsysemHandler {

    /**
     * @return the route state of the destination address, as the route manager gives it
     */
    int checkRouteToDestination(String accessPointId, byte[] destination);

    /**
     * A Java byte is signed, so RSSI values above 127 on the wire arrive negative.
     */
    void handleRssiEvent(String accessPointId, byte[] macAddress, byte rssiValue);
}
