/*
 * Runs the websocket endpoint that access points connect to. Registering the verticle only adds an
 * event bus consumer. The HTTP server is created and bound, on the configured port or 9292, when a
 * message arrives on the connector-open address. Each websocket handshake is decided
 * asynchronously by a future that completes with an HTTP status: 101 accepts the socket and
 * attaches an AccessPointWebsocketHandler, 429 rejects it for throttling, and 400 rejects it for
 * missing headers. Plain HTTP requests get an empty response, and the connection is closed.
 */
package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.throttling.interfacedefinition.outputs.throttler.internal.v1.IPBasedTokenConsumeEvent;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.JMXManaged;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.util.IPLogging;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;

import java.util.Collections;

/**
 * Endpoint Verticle for starting the Websocket Server and creating the handlers for
 * AP(HAP) Connections
 */
@JMXManaged
@WaitForCondition({"backend.ready"})
public class AccessPointWebsocketServer extends AbstractVerticle {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());
    // Remote IP addresses are written through the logger of the IPLogging class rather than this
    // class's logger.
    private static IEQ3Logger ipLogger = EQ3LoggerFactory.getLogger(IPLogging.class);

    // Until some component sends a message here, no port is open and no access point can connect.
    public static final String QUEUE_START_HAP_CONNECTOR = "access.point.connector.open";

    private HttpServer server;

    /**
     * handler for incoming websocket connections
     */
    Handler<ServerWebSocket> websocketHandler = ws -> {
        // The promise is completed exactly once on each branch below, always with a status code
        // rather than a failure.
        Future<Integer> future = Future.future(promise -> {
            if (ServiceProperties.getBool("Log.External.IP.Adresses", true)) {
                ipLogger.info("SYSTEM: AccessPoint WebSocket connection from IP {}", ws.remoteAddress().host());
            }

            // Publishing a token-consume event is fire-and-forget. It never delays or changes the
            // outcome of this handshake.
            if (ServiceProperties.getBool("Throttling.IP.Based.Enabled", false)) {
                final IPBasedTokenConsumeEvent tokenConsumeEvent = new IPBasedTokenConsumeEvent("ip.accesspoint.websocket",
                        ws.remoteAddress().host());

                vertx.eventBus().publish("throttling/bucket/internal/ip/token/consume/event/v1", JsonObject.mapFrom(tokenConsumeEvent));
            }

            MultiMap httpHeaders = ws.headers();
            // Both headers are required. If either one is missing, the handshake is answered with
            // 400 below.
            if (httpHeaders.contains("SGTIN") && httpHeaders.contains("HAP-Protocol-Version")) {
                // Upper-casing the SGTIN means, for example, "abc1" and "ABC1" are logged,
                // throttled and handled as the same access point.
                String sgtin = httpHeaders.get("SGTIN").toUpperCase();
                String protocolVersion = httpHeaders.get("HAP-Protocol-Version");

                boolean isThrottlingEnabled = ServiceProperties.getBool("AccessPoint.WebSocket.Throttling.Enabled", false);
                if (isThrottlingEnabled) {
                    // Any successful reply, whatever its Boolean body, lets the connection
                    // through. Only a failed request, such as a timeout, no consumer or an
                    // explicit fail, leads to rejection with 429.
                    vertx.eventBus().request("topic.accesspoint.connection.throttling.check", sgtin, (AsyncResult<Message<Boolean>> asyncResult) -> {
                        if (asyncResult.succeeded()) {
                            successfullyEstablishedWebsocket(ws, sgtin, protocolVersion);
                            promise.complete(HttpResponseStatus.SWITCHING_PROTOCOLS.code());
                        } else {
                            logger.warn("AP {}: HandlerId {}: websocket connection was rejected because of throttling", sgtin, ws.binaryHandlerID());
                            promise.complete(HttpResponseStatus.TOO_MANY_REQUESTS.code());
                        }
                    });
                } else {
                    successfullyEstablishedWebsocket(ws, sgtin, protocolVersion);
                    promise.complete(HttpResponseStatus.SWITCHING_PROTOCOLS.code());
                }
            } else {
                logger.warn("SYSTEM: websocket connection was rejected because of missing header information");
                promise.complete(HttpResponseStatus.BAD_REQUEST.code());
            }
        });
        // Handing Vert.x the future keeps the handshake pending until the future completes. A 101
        // status upgrades the connection and any other code rejects it with that status.
        ws.setHandshake(future);
    };

    /**
     * Only handles no-websocket HTTP-Request with close instantly
     */
    Handler<HttpServerRequest> requestHandler = req -> {
        if (ServiceProperties.getBool("Log.External.IP.Adresses", true)) {
            ipLogger.warn("SYSTEM: unsolicited HTTP Request on AccessPoint WebSocket Endpoint from IP {}", req.remoteAddress().host());
        }

        if (ServiceProperties.getBool("Throttling.IP.Based.Enabled", false)) {
            final IPBasedTokenConsumeEvent tokenConsumeEvent = new IPBasedTokenConsumeEvent("ip.accesspoint.websocket", req.remoteAddress().host());
            vertx.eventBus().publish("throttling/bucket/internal/ip/token/consume/event/v1", JsonObject.mapFrom(tokenConsumeEvent));
        }

        // Ending the empty response and then closing tears down the connection instead of keeping
        // it alive for further requests.
        req.response().end();
        req.response().close();
    };

    /**
     * open the connector after the Verticles are deployed
     */
    Handler<Message<JsonObject>> openConnectorPostDeployment = new Handler<Message<JsonObject>>() {
        @Override
        public void handle(Message<JsonObject> event) {
            try {
                HttpServerOptions httpServerOptions = new HttpServerOptions();
                // Allows up to 10000 pending TCP connections to queue, which absorbs bursts of
                // reconnecting access points.
                httpServerOptions.setAcceptBacklog(10000);
                // Uses the default unit of seconds, so a connection is dropped after 30 minutes
                // with no traffic.
                httpServerOptions.setIdleTimeout(1800);

                // Only the "HAP-Protocol" websocket subprotocol is offered during negotiation.
                httpServerOptions.setWebSocketSubProtocols(Collections.singletonList("HAP-Protocol"));

                server = vertx.createHttpServer(httpServerOptions);

                server.webSocketHandler(websocketHandler);

                server.requestHandler(requestHandler);

                // Binding is asynchronous, and the outcome is only known through the callbacks
                // below.
                Future<HttpServer> portBinding = server.listen(ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));

                portBinding.onSuccess((HttpServer result) -> logger.info("SYSTEM: Started Accesspoint Websocket Server on port {}", ServiceProperties.getInt
                        ("AccessPoint.WebSocket.Port", 9292)));
                portBinding.onFailure((Throwable cause) -> {
                    logger.error("SYSTEM: Listen failed: {}. AccessPoint Websocket Server cannot be started. Will terminate startup.", cause.getMessage());
                    // A failed bind ends the whole JVM with exit code 1, not just this verticle.
                    System.exit(1);
                });


            } catch (Exception e) {
                logger.error("SYSTEM: Failed to start Accesspoint Websocket Server");
                // Rethrowing lets the failure surface in the event bus handler after it has been
                // logged.
                throw e;
            }
        }
    };

    @Override
    public void start() throws Exception {
        super.start();

        // The server is only built inside this consumer, so the order is: start, then an open
        // message, then listen.
        vertx.eventBus().consumer(QUEUE_START_HAP_CONNECTOR, this.openConnectorPostDeployment);

        // This is signalled as soon as the consumer is registered, while the websocket port is
        // still closed.
        Condition.fulfilled(this);

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    /**
     * Handle a successfully established websocket connection
     *
     * @param ws              ServerWebSocket
     * @param sgtin           String
     * @param protocolVersion String
     */
    private void successfullyEstablishedWebsocket(ServerWebSocket ws, String sgtin, String protocolVersion) {
        logger.info("AP {}: HandlerId {}: established websocket connection, will create handler", sgtin, ws.binaryHandlerID());
        // From here on, every data frame from this socket goes to a handler bound to this SGTIN
        // and protocol version.
        ws.handler(new AccessPointWebsocketHandler(ws, sgtin, protocolVersion, vertx));
    }
}
