/*
 * Every two minutes, scans the shared map of access point compound information for stale
 * connections. Only entries keyed by their own active access point SGTIN are counted, and only
 * they are checked. An entry counts as idle when nothing has come in for eight minutes. For idle
 * entries it asks the device side for a check-included reply first when the protocol version is
 * above 3, then publishes a connection-check event. Each scan ends by sending the count of active
 * connections to the metrics address and logging it.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointCheckConnectionEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDDeviceCheckIncludedEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class AccessPointConnectionWatchdog extends AbstractVerticle {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());
    /**
     * 120000 ms, which is two minutes between scans.
     */
    private static final long WATCHDOG_INTERVAL = 120000L;
    /**
     * 480000 ms, which is eight minutes without incoming traffic before an access point is
     * checked.
     */
    private static final long IDLE_TIMEOUT = 480000L;

    private long timerId;
    private LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;

    @Override
    public void start() throws Exception {
        super.start();

        // Other verticles in the same Vert.x instance see this map under the same name, so it
        // holds their live connection state.
        this.accessPointIdToCompoundInformationMap = vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
        this.timerId = vertx.setPeriodic(WATCHDOG_INTERVAL, event -> checkConnectionIdleTimeout());

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    @Override
    public void stop() throws Exception {
        // Zero is taken as "no timer set".
        if (this.timerId != 0L) {
            vertx.cancelTimer(this.timerId);
        }

        super.stop();
    }

    private void checkConnectionIdleTimeout() {
        // Cutoff example: at now = 1,000,000 ms the cutoff is 520,000. An entry last heard at
        // 500,000 is idle; one heard at 600,000 is not.
        final long timeoutTimestamp = System.currentTimeMillis() - IDLE_TIMEOUT;
        int activeAccessPointConnectionCount = 0;

        for (String accessPointId : accessPointIdToCompoundInformationMap.keySet()) {
            final AccessPointCompoundInformation compoundInformation = accessPointIdToCompoundInformationMap.get(accessPointId);
            // Entries whose key differs from their active SGTIN are neither counted nor checked.
            if (accessPointId.equals(compoundInformation.getActiveAccessPointSGTIN())) {
                ++activeAccessPointConnectionCount;
                if (compoundInformation.getLastIncomingTimestamp() < timeoutTimestamp) {
                    // The version string is parsed as a decimal integer. For example, "4" takes
                    // the check-included path and "3" publishes the check directly.
                    if (Integer.valueOf(compoundInformation.getActiveAccessPointProtocolVersion()) > 3) {
                        final RFDDeviceCheckIncludedEvent rfdDeviceCheckIncludedEvent = new RFDDeviceCheckIncludedEvent(accessPointId);
                        // This is a request/reply, so checkConnection runs later in the callback.
                        // It may run after this scan's metric has been sent. A failed or timed-out
                        // reply skips the check for that access point.
                        vertx.eventBus().request("/rfd/device/checkincluded/event",
                                JsonObject.mapFrom(rfdDeviceCheckIncludedEvent),
                                response -> {
                            if (response.succeeded()) {
                                checkConnection(compoundInformation);
                            }
                        });
                    } else {
                        checkConnection(compoundInformation);
                    }
                }
            }
        }

        // report metrics
        JsonObject apConnMetrics = new JsonObject();
        apConnMetrics.put("action", "set");
        apConnMetrics.put("name", "access point connections");
        apConnMetrics.put("n", activeAccessPointConnectionCount);
        // Sent point-to-point to a single consumer of the metrics address, not published. "set"
        // replaces the gauge value with the current count.
        vertx.eventBus().send("cbcs.cloud.metrics", apConnMetrics);

        logger.info("SYSTEM: There are currently {} Accesspoints with active websocket connections", activeAccessPointConnectionCount);
    }

    private void checkConnection(AccessPointCompoundInformation compoundInformation) {
        RFDAccessPointCheckConnectionEvent accessPointCheckConnectionEvent = new RFDAccessPointCheckConnectionEvent(
                compoundInformation.getActiveAccessPointSGTIN(),
                compoundInformation.getActiveAccessPointProtocolVersion(),
                compoundInformation.getPrimaryAccessPointId()
        );

        // Published, so every consumer of the check-connection address receives it.
        vertx.eventBus().publish("/rfd/access.point/checkconnection/event", JsonObject.mapFrom(accessPointCheckConnectionEvent));
    }
}
