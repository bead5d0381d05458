/*
 * Drives LocalServerAdapterInitialization against an in-memory radio module and records what the
 * adapter emits. Each test first writes the adapter properties and deploys the verticle through
 * deploy, which routes the port name "module" to that module. Event bus consumers and an outbound
 * interceptor installed before each test collect backend notifications, route updates and every
 * persistence.hmip message into thread-safe collections, which the assertions then read. The tests
 * cover the handshake frames, port and type errors, reinitialization, route and RSSI handling and
 * moving devices from an old access point to the new one.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.persistence.kryo.KryoPersistenceWorker;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.junit5.VertxExtension;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(VertxExtension.class)
class LocalServerAdapterInitializationTest {

    private static final String SGTIN = "3014F711A0001F5A4993A0B2";
    private static final String KEY_BASE = "00112233445566778899AABBCC";

    @TempDir
    Path folder;
    private Vertx vertx;
    /**
     * The blocking queues let a test wait for messages that arrive on event loop threads.
     */
    private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> routeUpdates = new LinkedBlockingQueue<>();
    private final List<JsonObject> persistenceCommands = new CopyOnWriteArrayList<>();

    /**
     * The radio module: it records the frames it gets, answers "get SGTIN" with SGTIN and
     * acknowledges the settings.
     */
    private final class Module implements ICommDevice {
        /**
         * Hex strings of every frame sent to the module, in order; CopyOnWriteArrayList allows
         * reads from the test thread while the adapter appends.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        Consumer<byte[]> listener;

        @Override
        public void send(final byte[] data) {
            this.frames.add(ByteArrayUtils.getHexString(data));
            // The second byte selects the reply: 1 is answered with "0D81" plus SGTIN, 6 gets no
            // reply, and any other value is echoed after "0280". For example, sending 020500 makes
            // the module emit 028005.
            if (data[1] == 1) {
                emit("0D81" + SGTIN);
            } else if (data[1] != 6) {
                emit("0280" + ByteArrayUtils.getHexString(new byte[] {data[1]}));
            }
        }

        void emit(final String frame) {
            // The listener must be set before the first send; replies are delivered synchronously,
            // inside the adapter's own send call.
            this.listener.accept(ByteArrayUtils.getBytes(frame));
        }

        @Override
        public void setReceiveListener(final Consumer<byte[]> listener) {
            this.listener = listener;
        }

        @Override
        public void close() {
        }
    }

    private final Module module = new Module();

    @BeforeEach
    void listen(final Vertx vertx) {
        this.vertx = vertx;
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> this.notifications.add(message.body()));
        vertx.eventBus().<JsonObject>consumer("out.hmip.rf.route.management", message -> this.routeUpdates.add(message.body()));
        // The interceptor sees every message sent to persistence.hmip, including those the test
        // sends itself through persist; without context.next() the message would not be delivered.
        vertx.eventBus().addOutboundInterceptor(context -> {
            if (context.message().address().equals("persistence.hmip")) {
                this.persistenceCommands.add((JsonObject) context.message().body());
            }
            context.next();
        });
    }

    private void deploy(final String type, final String port) throws Exception {
        // The address file path, default first connection timestamp and key base are written into
        // the properties; Backbone.Key is KEY_BASE followed by DDEEFF, which the handshake
        // assertion expects in one of the frames.
        ServiceProperties.load(Files.writeString(this.folder.resolve("test.properties"), "Adapter.1.Type=" + type
                + "\nAdapter.1.Port=" + port + "\nAdapter.1.Address.File=" + this.folder.resolve("conf/address.conf")
                + "\nAdapter.1.DefaultFirstConnectionTimestamp=2020-01-01 12:30:00\nNetwork.Key.Base=" + KEY_BASE
                + "\nBackbone.Key=" + KEY_BASE + "DDEEFF\n").toString());
        // The anonymous subclass returns the module only for the name "module" and defers to the
        // real lookup otherwise, so "/dev/ttyNONE" reaches real port handling. A failed deployment
        // makes get throw an ExecutionException.
        this.vertx.deployVerticle(new LocalServerAdapterInitialization() {
            @Override
            public ICommDevice getSerialComDevice(final String commDeviceAddress) throws Exception {
                return commDeviceAddress.equals("module") ? LocalServerAdapterInitializationTest.this.module
                        : super.getSerialComDevice(commDeviceAddress);
            }
        }).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private JsonObject notification() throws Exception {
        // Returns null if nothing arrives within ten seconds, so callers that dereference the
        // result then fail with a NullPointerException.
        return this.notifications.poll(10, TimeUnit.SECONDS);
    }

    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints() {
        return this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
    }

    @Test
    void configuredAdapterIsInitializedAndConnected() throws Exception {
        deploy("HMIP_CCU2", "module");

        final JsonObject connected = notification();
        assertEquals("ACCESS_POINT_CONNECTED", connected.getString("notification.type"));
        assertEquals(SGTIN, connected.getString("accesspoint.id"));
        // Pulls the value of Adapter.1.Address out of the address file the adapter wrote; (?s)
        // lets .* span line breaks.
        final String address = Files.readString(this.folder.resolve("conf/address.conf")).replaceAll("(?s).*Adapter.1.Address=(\\w+).*", "$1");
        // Five frames in this order: the SGTIN request, 0402 with the address, 1103 with key base
        // and address, 1104 with the backbone key, and 020500.
        assertEquals(List.of("020100", "0402" + address, "1103" + KEY_BASE + address, "1104" + KEY_BASE + "DDEEFF", "020500"),
                this.module.frames);
        assertNotNull(this.vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(SGTIN));
        assertNotNull(this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management").get(SGTIN));
        // The configured default timestamp is read as local time in the system default zone, then
        // converted to epoch milliseconds.
        assertEquals(LocalDateTime.of(2020, 1, 1, 12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                accessPoints().get(SGTIN).getFirstConnectionTimestamp());
        // The persistence command type is spelled ACESS in the code and must match that spelling.
        assertEquals(new JsonObject().put("command.type", "PERSISTENCE_COMMAND_ADD_ACESS_POINT").put("accesspoint.id", SGTIN),
                this.persistenceCommands.get(0));
    }

    @Test
    void missingPortIsNotified() throws Exception {
        deploy("HMIP_CCU2", "/dev/ttyNONE");

        // A missing port does not fail the deployment; deploy returns and the error arrives as a
        // notification with error.type.
        assertEquals("LOCAL_ADAPTER_NO_SUCH_PORT", notification().getString("error.type"));
    }

    @Test
    void wrongTypeStopsTheDeployment() {
        // Any type other than HMIP_CCU2 fails the deployment future; get wraps the
        // FatalDeploymentException as the cause of an ExecutionException.
        final ExecutionException failure = assertThrows(ExecutionException.class,
                () -> deploy("HMIP_CCU3", "module"));
        assertInstanceOf(FatalDeploymentException.class, failure.getCause());
    }

    @Test
    void reinitializationRunsTheHandshakeAgain() throws Exception {
        deploy("HMIP_CCU2", "module");
        // Drains the first connected notification so the next poll sees only the one caused by
        // reinitialization.
        notification();

        this.vertx.eventBus().send("adapter.notification.hmip", new JsonObject().put("accesspoint.id", SGTIN));
        assertEquals("ACCESS_POINT_CONNECTED", notification().getString("notification.type"));
        // Reinitialization repeats the same five-frame handshake, so the list grows from 5 to 10
        // frames and entry 5 is the SGTIN request again.
        assertEquals(10, this.module.frames.size());
        assertEquals("020100", this.module.frames.get(5));
    }

    @Test
    void routeChecksAndRssiReportsReachTheRouteManager() throws Exception {
        deploy("HMIP_CCU2", "module");
        notification();
        // The device address bytes 12 34 56 match the "123456" carried in the frames emitted
        // below.
        accessPoints().get(SGTIN).addDevice(new ShareableHMIPDevice("DEV1", new byte[] {0x12, 0x34, 0x56},
                new DeviceTypeMapKey(1, 258), null, 0));

        // After these two emitted frames, one route update listing device address 123456 is
        // expected for the access point.
        this.module.emit("0482123456");
        this.module.emit("0583123456C4");
        assertEquals(new JsonObject().put("accesspoint.id", SGTIN).put("list.device.addresses", new JsonArray().add("123456")),
                this.routeUpdates.poll(10, TimeUnit.SECONDS));
        // The module sends no reply to frames whose second byte is 6, so after the handshake's
        // five frames exactly two more are expected; the loop waits up to about five seconds for
        // them.
        this.module.emit("0482123456");
        for (int attempt = 0; attempt < 50 && this.module.frames.size() < 7; attempt++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("050612345601", "050612345600"), this.module.frames.subList(5, 7));
    }

    private void persist(final String command, final String key, final String id) throws Exception {
        // Waits for the reply, so the worker has processed the command before persist returns; a
        // failed reply surfaces as an ExecutionException.
        this.vertx.eventBus().request("persistence.hmip", new JsonObject().put("command.type", "PERSISTENCE_COMMAND_" + command)
                .put(key, id)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void exchangeMovesTheDevicesToTheNewAccessPoint() throws Exception {
        // A real persistence worker storing into the temp folder, so the exchange's persistence
        // commands are actually executed.
        this.vertx.deployVerticle(new KryoPersistenceWorker(), new DeploymentOptions().setWorker(true).setConfig(
                new JsonObject().put("directory", this.folder.toString()))).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        final ShareableHMIPAccessPoint old = new ShareableHMIPAccessPoint("OLD", 1L);
        final ShareableHMIPDevice device = new ShareableHMIPDevice("DEV1", new byte[] {1, 2, 3}, new DeviceTypeMapKey(1, 258), null, 0);
        device.setInclusionState(InclusionState.INCLUDED);
        old.addDevice(device);
        accessPoints().put("OLD", old);
        final LocalMap<String, ShareableHMIPDevice> devices = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        devices.put("DEV1", device);
        persist("ADD_ACESS_POINT", "accesspoint.id", "OLD");
        persist("SAVE_DEVICE", "device.id", "DEV1");
        // Drops the commands recorded from the test's own persist calls, so only the adapter's
        // commands are compared.
        this.persistenceCommands.clear();

        deploy("HMIP_CCU2", "module");
        notification();

        // After the handshake the device must point to the new SGTIN access point instance, not to
        // OLD.
        assertSame(accessPoints().get(SGTIN), device.getAccessPoint());
        // Each command is labelled by its device.id or, when that is absent, its accesspoint.id;
        // the expected order is save device, delete old access point, add new access point.
        assertEquals(List.of("PERSISTENCE_COMMAND_SAVE_DEVICE DEV1", "PERSISTENCE_COMMAND_DELETE_ACESS_POINT OLD",
                "PERSISTENCE_COMMAND_ADD_ACESS_POINT " + SGTIN), this.persistenceCommands.stream().map(command ->
                command.getString("command.type") + " " + command.getString("device.id", command.getString("accesspoint.id"))).toList());
        // the worker has handled every command once it answers this one
        persist("CHECK_DEVICE_EXIST", "device.id", "DEV1");
        // Waits up to about five seconds for the old access point to leave the shared maps.
        for (int attempt = 0; attempt < 50 && (accessPoints().size() > 1 || devices.containsKey("OLD")); attempt++) {
            Thread.sleep(100);
        }
        assertEquals(Set.of(SGTIN), accessPoints().keySet());
        assertFalse(devices.containsKey("OLD"));
    }
}
