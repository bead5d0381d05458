/*
 * Starts the whole local server on a temporary data directory that holds one Kryo-written access
 * point. It then checks three things: the loaded data is in the shared maps by the time the
 * adapter sends its first backend notification, the access point's first connection timestamp
 * survives the round trip, and the access point WebSocket port accepts a connection. The adapter
 * is configured with a port that does not exist, so its startup error notification is the event
 * the test uses to observe ordering.
 */
package de.eq3.cbcs.server.local.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.persistence.kryo.HMIPAccessPointSerializer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.shareddata.LocalMap;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalServerTest {

    @Test
    void startsTheVerticlesAfterLoadingThePersistedData(@TempDir final Path folder) throws Exception {
        final int port;
        // Binding port 0 makes the system pick a free port; the socket is closed again before the
        // server is started, so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path data = Files.createDirectories(folder.resolve("data"));
        ServiceProperties.load(Files.writeString(folder.resolve("server.properties"), "Persistence.Home=" + data
                + "\nAccessPoint.WebSocket.Port=" + port + "\nAdapter.1.Type=HMIP_CCU2\nAdapter.1.Port=/dev/ttyNONE\nAdapter.1.Address=B12345\n")
                .toString());
        final Vertx vertx = Vertx.vertx();
        try {
            final Kryo kryo = new Kryo();
            // With this default serializer registered, writeClassAndObject writes
            // ShareableHMIPAccessPoint through HMIPAccessPointSerializer; the resulting AP1.ap
            // file in the Persistence.Home directory is what the server is expected to load at
            // startup.
            kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, new HMIPAccessPointSerializer(vertx));
            try (Output output = new Output(Files.newOutputStream(data.resolve("AP1.ap")))) {
                kryo.writeClassAndObject(output, new ShareableHMIPAccessPoint("AP1", 42L));
            }
            // The map is fetched before start; a LocalMap of the same name is shared within this
            // Vertx, so it shows entries the server adds later.
            final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
            // Completes with whether the devices map already contains AP1 when the first
            // notification arrives; later notifications call complete again, which has no effect.
            final CompletableFuture<Boolean> loadedBeforeAdapter = new CompletableFuture<>();
            // the adapter initialization tells of the missing port as it starts
            vertx.eventBus().consumer("backend.notification.hmip", message -> loadedBeforeAdapter
                    .complete(vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").containsKey("AP1")));

            new LocalServer(vertx).start().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

            assertTrue(loadedBeforeAdapter.get(10, TimeUnit.SECONDS));
            // The 42L given to the constructor before serialization must come back from the loaded
            // instance.
            assertEquals(42L, accessPoints.get("AP1").getFirstConnectionTimestamp());
            final WebSocketConnectOptions options = new WebSocketConnectOptions().setPort(port).setHost("localhost").setURI("/")
                    .addHeader("SGTIN", "AP1").addHeader("HAP-Protocol-Version", "4");
            // The WebSocket server may not yet accept connections when start completes, so failed
            // connects are retried every 100 ms; at attempt 50 the failure is rethrown, giving 51
            // tries in all. A TimeoutException is not caught and ends the test at once.
            for (int attempt = 0;; attempt++) {
                try {
                    final WebSocket ws = vertx.createHttpClient().webSocket(options).toCompletionStage().toCompletableFuture()
                            .get(10, TimeUnit.SECONDS);
                    assertFalse(ws.isClosed());
                    break;
                } catch (final ExecutionException e) {
                    if (attempt == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } finally {
            // Closing Vertx in finally undeploys the server's verticles even when an assertion
            // failed.
            vertx.close();
        }
    }
}
