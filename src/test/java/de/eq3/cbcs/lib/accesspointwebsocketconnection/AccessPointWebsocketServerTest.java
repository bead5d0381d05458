/*
 * Tests the access point WebSocket server together with the connection watchdog, on a Vert.x
 * instance from the JUnit extension. Before each test, a fresh properties file names a free port
 * and turns on throttling. Consumers answer the server's throttling check and collect metrics,
 * then both verticles are deployed and the server is told to start by a message. Helpers make
 * plain HTTP requests and WebSocket upgrades against that port, and run the watchdog's private
 * periodic check by reflection, returning the count it publishes.
 */
package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionWatchdog;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.UpgradeRejectedException;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.junit5.VertxExtension;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(VertxExtension.class)
class AccessPointWebsocketServerTest {

    private Vertx vertx;
    private int port;
    private HttpClient client;
    /**
     * The deployed watchdog instance is kept so that check can call its private method on that
     * very object.
     */
    private final AccessPointConnectionWatchdog watchdog = new AccessPointConnectionWatchdog();
    private LocalMap<String, AccessPointCompoundInformation> compoundInformation;
    /**
     * Completed by the close handler that plainRequest sets on each connection.
     */
    private final CompletableFuture<Void> closed = new CompletableFuture<>();
    /**
     * Filled by the consumer on cbcs.cloud.metrics; each call of check takes one message from it.
     */
    private final BlockingQueue<JsonObject> metrics = new LinkedBlockingQueue<>();

    private static <T> T await(final Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @BeforeEach
    void open(final Vertx vertx, @TempDir final Path folder) throws Exception {
        // A server socket on port 0 gets a free port from the system, and closing it at once
        // leaves that port for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        // ServiceProperties.load replaces all settings, so each test starts from only these: the
        // port and the two throttling switches that the refusal test relies on.
        ServiceProperties.load(Files.writeString(folder.resolve("test.properties"), "AccessPoint.WebSocket.Port=" + this.port
                + "\nAccessPoint.WebSocket.Throttling.Enabled=true\nThrottling.IP.Based.Enabled=true\n").toString());
        this.vertx = vertx;
        this.client = vertx.createHttpClient();
        this.compoundInformation = vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
        // Answers the server's throttling check: it fails for the body THROTTLED, which the
        // refusal test expects to become status 429, and replies true otherwise.
        vertx.eventBus().<String>consumer("topic.accesspoint.connection.throttling.check", message -> {
            if (message.body().equals("THROTTLED")) {
                message.fail(1, "too many connections");
            } else {
                message.reply(true);
            }
        });
        vertx.eventBus().<JsonObject>consumer("cbcs.cloud.metrics", message -> this.metrics.add(message.body()));
        await(vertx.deployVerticle(new AccessPointWebsocketServer()));
        await(vertx.deployVerticle(this.watchdog));
        // The server starts listening only after this message, and send does not wait for it, so
        // plainRequest retries until the port answers.
        vertx.eventBus().send(AccessPointWebsocketServer.QUEUE_START_HAP_CONNECTOR, new JsonObject());
    }

    private Buffer plainRequest() throws Exception {
        // Retries a failed request up to 50 times, 100 ms apart, about five seconds in all, and
        // rethrows the failure of the 51st attempt.
        for (int attempt = 0;; attempt++) {
            try {
                return await(this.client.request(HttpMethod.GET, this.port, "localhost", "/").compose(HttpClientRequest::send)
                        .compose(response -> {
                            // The close handler is set before the body is read, so a close that
                            // follows the response is still seen.
                            response.request().connection().closeHandler(nothing -> this.closed.complete(null));
                            return response.body();
                        }));
            } catch (final ExecutionException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private Future<WebSocket> connect(final String sgtin) throws Exception {
        // The plain request first waits until the server accepts connections.
        plainRequest();
        final WebSocketConnectOptions options = new WebSocketConnectOptions().setPort(this.port).setHost("localhost").setURI("/");
        if (sgtin != null) {
            // With a null SGTIN neither header is sent; the refusal test expects status 400 for
            // that upgrade.
            options.addHeader("SGTIN", sgtin).addHeader("HAP-Protocol-Version", "4");
        }
        return this.client.webSocket(options);
    }

    private int rejectedStatus(final String sgtin) {
        // A refused upgrade fails the future with an UpgradeRejectedException, which await wraps
        // in an ExecutionException; the HTTP status is read from that cause.
        return ((UpgradeRejectedException) assertThrows(ExecutionException.class, () -> await(connect(sgtin))).getCause()).getStatus();
    }

    // runs the watchdog's periodic check at once
    private int check() throws Exception {
        // The count n comes from the metrics message the check is expected to publish; poll gives
        // null after 10 seconds, so a missing message ends in a NullPointerException.
        final Method check = AccessPointConnectionWatchdog.class.getDeclaredMethod("checkConnectionIdleTimeout");
        check.setAccessible(true);
        check.invoke(this.watchdog);
        return this.metrics.poll(10, TimeUnit.SECONDS).getInteger("n");
    }

    @Test
    void accessPointWithHeadersIsAcceptedAndCountedUntilItCloses() throws Exception {
        // The SGTIN is sent in lower case but looked up in upper case, so the server is expected
        // to upper-case it both as the map key and as the active SGTIN.
        final WebSocket ws = await(connect("3014f711a0000000000000aa"));
        final AccessPointCompoundInformation information = this.compoundInformation.get("3014F711A0000000000000AA");
        assertEquals("3014F711A0000000000000AA", information.getActiveAccessPointSGTIN());
        assertEquals(1, check());

        await(ws.close());
        // The server sees the close asynchronously, so the test polls up to about five seconds for
        // the active SGTIN to clear.
        for (int attempt = 0; attempt < 50 && information.getActiveAccessPointSGTIN() != null; attempt++) {
            Thread.sleep(100);
        }
        assertNull(information.getActiveAccessPointSGTIN());
        assertEquals(0, check());
    }

    @Test
    void plainRequestsAndUpgradesWithoutHeadersOrThrottledAreRefused() throws Exception {
        final CompletableFuture<JsonObject> tokenConsumed = new CompletableFuture<>();
        this.vertx.eventBus().<JsonObject>consumer("throttling/bucket/internal/ip/token/consume/event/v1",
                message -> tokenConsumed.complete(message.body()));

        assertEquals(400, rejectedStatus(null));
        assertEquals(429, rejectedStatus("THROTTLED"));
        // The token event is expected because both throttling switches are on, for the bucket of
        // the WebSocket and the loopback address the client connects from.
        assertEquals(new JsonObject().put("bucket", "ip.accesspoint.websocket").put("ip", "127.0.0.1"),
                tokenConsumed.get(10, TimeUnit.SECONDS));
        // A plain GET without an upgrade is expected to get an empty body and then a closed
        // connection.
        assertEquals(0, plainRequest().length());
        this.closed.get(10, TimeUnit.SECONDS);
    }

    @Test
    void idleAccessPointsAreCheckedAfterTheirDeviceForProtocolAboveThree() throws Exception {
        // Each entry is SGTIN, protocol version and minutes since the last incoming message: AP3
        // and AP6 use protocol 3, AP4 and AP5 use 4, and AP6 was active one minute ago while the
        // others were active nine minutes ago.
        for (final String line : new String[] {"AP3 3 9", "AP4 4 9", "AP5 4 9", "AP6 3 1"}) {
            final String[] entry = line.split(" ");
            final AccessPointCompoundInformation information = new AccessPointCompoundInformation("PRIMARY");
            information.setActiveAccessPointSGTIN(entry[0]);
            information.setActiveAccessPointProtocolVersion(entry[1]);
            // 60000L makes the product a long before it is subtracted from the current time in
            // milliseconds.
            information.setLastIncomingTimestamp(System.currentTimeMillis() - Integer.parseInt(entry[2]) * 60000L);
            this.compoundInformation.put(entry[0], information);
        }
        // Only AP4's device is reported as included, so AP5, also idle with protocol 4, is
        // expected to get no connection check.
        this.vertx.eventBus().<JsonObject>consumer("/rfd/device/checkincluded/event", message -> {
            if (message.body().getString("accessPointId").equals("AP4")) {
                message.reply(true);
            } else {
                message.fail(1, "not included");
            }
        });
        final Map<String, JsonObject> checked = new ConcurrentHashMap<>();
        this.vertx.eventBus().<JsonObject>consumer("/rfd/access.point/checkconnection/event",
                message -> checked.put(message.body().getString("sgtin"), message.body()));

        // All four entries count toward the reported number, whether idle or not.
        assertEquals(4, check());
        for (int attempt = 0; attempt < 50 && checked.size() < 2; attempt++) {
            Thread.sleep(100);
        }
        // The extra wait gives any late event for AP5 or AP6 time to arrive, so the exact set
        // compared below would show it.
        Thread.sleep(200);
        assertEquals(Set.of("AP3", "AP4"), checked.keySet());
        // The connection check is expected to carry the primary access point id that the compound
        // information was built with.
        assertEquals("PRIMARY", checked.get("AP4").getString("primaryAccessPointId"));
    }
}
