package de.eq3.cbcs.lib.accesspointconnectionmanagement.model;

import io.vertx.core.shareddata.Shareable;

/**
 * What is known of the WebSocket connection of an access point, under the id of the primary
 * access point it belongs to.
 */
public class AccessPointCompoundInformation implements Shareable {

    private final String primaryAccessPointId;

    public AccessPointCompoundInformation(final String primaryAccessPointId) {
        this.primaryAccessPointId = primaryAccessPointId;
    }

    public String getPrimaryAccessPointId() {
        return this.primaryAccessPointId;
    }
}
