package de.eq3.cbcs.lib.accesspointconnectionmanagement.model;

import io.vertx.core.shareddata.Shareable;

/**
 * What is known of the WebSocket connection of an access point, under the id of the primary
 * access point it belongs to. The active SGTIN is null while the access point is not connected.
 */
public class AccessPointCompoundInformation implements Shareable {

    /**
     * The handler passes the SGTIN both as this id and as the map key.
     */
    private final String primaryAccessPointId;

    /**
     * Volatile because the object is shared through a Vert.x local map and read on other threads.
     */
    private volatile String activeAccessPointSGTIN;

    private volatile String activeAccessPointProtocolVersion;

    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives; zero until first set.
     */
    private volatile long lastIncomingTimestamp;

    public AccessPointCompoundInformation(final String primaryAccessPointId) {
        this.primaryAccessPointId = primaryAccessPointId;
    }

    public String getPrimaryAccessPointId() {
        return this.primaryAccessPointId;
    }

    public String getActiveAccessPointSGTIN() {
        return this.activeAccessPointSGTIN;
    }

    public void setActiveAccessPointSGTIN(final String activeAccessPointSGTIN) {
        this.activeAccessPointSGTIN = activeAccessPointSGTIN;
    }

    public String getActiveAccessPointProtocolVersion() {
        return this.activeAccessPointProtocolVersion;
    }

    public void setActiveAccessPointProtocolVersion(final String activeAccessPointProtocolVersion) {
        this.activeAccessPointProtocolVersion = activeAccessPointProtocolVersion;
    }

    public long getLastIncomingTimestamp() {
        return this.lastIncomingTimestamp;
    }

    public void setLastIncomingTimestamp(final long lastIncomingTimestamp) {
        this.lastIncomingTimestamp = lastIncomingTimestamp;
    }
}
