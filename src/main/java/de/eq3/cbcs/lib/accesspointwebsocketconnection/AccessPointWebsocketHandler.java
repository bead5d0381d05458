package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.shareddata.LocalMap;

/**
 * Handler of the WebSocket connection of an access point: it marks the connection active in the
 * compound information of the access point, refreshes its last incoming time on every frame and
 * marks it inactive when the connection closes.
 */
public class AccessPointWebsocketHandler implements Handler<Buffer> {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointWebsocketHandler.class);

    private final AccessPointCompoundInformation compoundInformation;

    public AccessPointWebsocketHandler(final ServerWebSocket ws, final String sgtin, final String protocolVersion,
            final Vertx vertx) {
        final LocalMap<String, AccessPointCompoundInformation> compoundInformationMap = vertx.sharedData()
                .getLocalMap("shared.map.accesspointid.compoundinformation");
        // putIfAbsent then get keeps one object per SGTIN, so a reconnect reuses the object that
        // readers already hold.
        compoundInformationMap.putIfAbsent(sgtin, new AccessPointCompoundInformation(sgtin));
        this.compoundInformation = compoundInformationMap.get(sgtin);
        // Version and timestamp are written before the SGTIN, so a reader that sees the volatile
        // SGTIN set also sees fresh values.
        this.compoundInformation.setActiveAccessPointProtocolVersion(protocolVersion);
        this.compoundInformation.setLastIncomingTimestamp(System.currentTimeMillis());
        this.compoundInformation.setActiveAccessPointSGTIN(sgtin);

        ws.closeHandler(closed -> {
            // Only the SGTIN is cleared; the last connection's version and timestamp remain.
            this.compoundInformation.setActiveAccessPointSGTIN(null);
            logger.info("AP {}: HandlerId {}: websocket connection closed", sgtin, ws.binaryHandlerID());
        });
    }

    @Override
    public void handle(final Buffer frame) {
        this.compoundInformation.setLastIncomingTimestamp(System.currentTimeMillis());
    }
}
