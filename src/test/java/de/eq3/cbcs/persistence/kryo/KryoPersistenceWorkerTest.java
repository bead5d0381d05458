/*
 * Tests the Kryo persistence worker through its commands on persistence.hmip, with its files in a
 * temporary folder. The restart helper closes the running Vert.x and starts a new one with fresh
 * shared maps, so anything read back after a restart must come from the files in that folder.
 * Helpers build device descriptions and put included devices of one type on access point AP1 into
 * the shared maps that the worker reads. They also build the JSON arguments for access points, for
 * channels and for the link from DEV1 channel 1 to DEV2 channel 1. The tests cover access points
 * with their key exchange data, devices, configurations, links, pending values and the migration
 * of stored device files.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.ParameterDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KryoPersistenceWorkerTest {

    /**
     * The one device type used throughout; restart registers the current description under this
     * key.
     */
    private static final DeviceTypeMapKey TYPE = new DeviceTypeMapKey(1, 258);

    /**
     * JUnit gives each test its own folder, shared by every Vert.x instance that the test starts.
     */
    @TempDir
    Path folder;

    private Vertx vertx;

    /**
     * Closes the instance that the last restart started; every test calls restart first, so vertx
     * is set here.
     */
    @AfterEach
    void close() throws Exception {
        await(this.vertx.close());
    }

    /**
     * Channel 0 with LOW_BAT_LIMIT and BURST_RX, the others with LEVEL, NAME and CHANNEL_OPERATION_MODE.
     */
    private static DeviceDescription description(final int channels) {
        final List<ChannelDescription> list = new ArrayList<>();
        for (int i = 0; i < channels; i++) {
            final Map<String, ParameterDescription> parameters = new LinkedHashMap<>();
            // The defaults set here are what the tests compare against: LOW_BAT_LIMIT 1.1
            // reappears as a migrated pending value, and LEVEL 0, NAME a and
            // CHANNEL_OPERATION_MODE SWITCH fill up loaded configurations.
            if (i == 0) {
                parameters.put("LOW_BAT_LIMIT", new ParameterDescription(1.1));
                parameters.put("BURST_RX", new ParameterDescription(true));
            } else {
                parameters.put("LEVEL", new ParameterDescription(0));
                parameters.put("NAME", new ParameterDescription("a"));
                parameters.put("CHANNEL_OPERATION_MODE", new ParameterDescription("SWITCH"));
            }
            list.add(new ChannelDescription(new ChannelTypeDescription(null, null, new ConfigurationDescription(parameters))));
        }
        return new DeviceDescription(list);
    }

    private static <T> T await(final Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /**
     * Starts a new Vert.x, with a worker on the folder and a description for TYPE, after the former one ends.
     */
    private void restart(final DeviceDescription description) throws Exception {
        if (this.vertx != null) {
            await(this.vertx.close());
        }
        this.vertx = Vertx.vertx();
        // The worker finds device descriptions in this map by device type, so passing a different
        // description here changes a device's channel count across a restart.
        this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes").put(TYPE, new ShareableDeviceTypeList(description));
        await(this.vertx.deployVerticle(new KryoPersistenceWorker(), new DeploymentOptions().setWorker(true)
                .setConfig(new JsonObject().put("directory", this.folder.toString()))));
    }

    private JsonObject send(final String command, final JsonObject arguments) throws Exception {
        // copy leaves the caller's object unchanged, so results of link() and channel() can be
        // reused; a failed reply makes await throw, and otherwise the reply body is returned.
        return await(this.vertx.eventBus().<JsonObject>request("persistence.hmip",
                arguments.copy().put("command.type", "PERSISTENCE_COMMAND_" + command))).body();
    }

    private <K, V> LocalMap<K, V> map(final String name) {
        return this.vertx.sharedData().getLocalMap(name);
    }

    private static JsonObject ap(final String id) {
        return new JsonObject().put("accesspoint.id", id);
    }

    private static JsonObject channel(final String deviceId, final int channelIndex) {
        return new JsonObject().put("device.id", deviceId).put("channel.index", channelIndex);
    }

    private static JsonObject link() {
        return channel("DEV1", 1).put("second.device.id", "DEV2").put("second.channel.index", 1);
    }

    private static JsonObject values(final Object... namesAndValues) {
        final JsonObject values = new JsonObject();
        // Takes the arguments as name and value pairs, so values("LEVEL", 5) gives {"LEVEL":5}. An
        // odd count throws ArrayIndexOutOfBoundsException at the last name, and a null value is
        // put as a JSON null.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Puts an included device of TYPE on AP1 into the shared maps, as device management does.
     */
    private ShareableHMIPDevice device(final String id, final int channels) {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = map("devicemanagement.hmip.accesspoints");
        // putIfAbsent keeps one AP1 for all devices of a test, so every device joins the same
        // access point object.
        accessPoints.putIfAbsent("AP1", new ShareableHMIPAccessPoint("AP1", 42L));
        final ShareableHMIPDevice device = new ShareableHMIPDevice(id, new byte[] {1, 2, 3}, TYPE, description(channels), channels);
        device.setInclusionState(InclusionState.INCLUDED);
        // The device is attached to its access point and listed in the devices map, the two places
        // the worker reads devices from.
        accessPoints.get("AP1").addDevice(device);
        this.<String, ShareableHMIPDevice>map("devicemanagement.hmip.devices").put(id, device);
        return device;
    }

    private ShareableHMIPDevice linkedDevice() throws Exception {
        final ShareableHMIPDevice device = device("DEV1", 2);
        // The link partner is set on the in-memory channel before ADD_DEVICE, so the device is
        // stored together with its link.
        device.getChannel(1).addLinkPartner(new LinkPartner("DEV2", 1, new byte[] {4, 5, 6}));
        send("ADD_DEVICE", channel("DEV1", 0));
        return device;
    }

    @Test
    void accessPointsAreSavedLoadedCheckedAndDeleted() throws Exception {
        restart(description(2));
        this.<String, ShareableHMIPAccessPoint>map("devicemanagement.hmip.accesspoints").put("AP1", new ShareableHMIPAccessPoint("AP1", 42L));
        send("ADD_ACESS_POINT", ap("AP1"));
        // Adding access point AP1 is expected to list it in the devices map as well.
        assertTrue(map("devicemanagement.hmip.devices").containsKey("AP1"));
        // A device with the id AP2 on AP1; the check below expects it to count as a secondary
        // access point.
        device("AP2", 2);
        send("ADD_DEVICE", channel("AP2", 0));
        // Both key exchange blocks use the name encrypted.network.key; after the restart the
        // backbone load returns B under that name, while the combined load reports it as
        // encrypted.backbone.key.
        send("SAVE_NETWORK_KEY_EXCHANGE_DATA", ap("AP1").put("key.exchange", values("encrypted.network.key", "N")));
        send("SAVE_BACKBONE_KEY_EXCHANGE_DATA", ap("AP1").put("key.exchange", values("encrypted.network.key", "B")));

        restart(description(2));
        send("LOAD_ACESS_POINTS", new JsonObject());
        final ShareableHMIPAccessPoint accessPoint = this.<String, ShareableHMIPAccessPoint>map("devicemanagement.hmip.accesspoints").get("AP1");
        assertEquals(42L, accessPoint.getFirstConnectionTimestamp());
        assertEquals("AP1", this.<String, AccessPointCompoundInformation>map("shared.map.accesspointid.compoundinformation")
                .get("AP1").getPrimaryAccessPointId());
        final String result = "access.point.persistence.query.result";
        assertEquals("IN_PERSISTENCE_PRIMARY", send("CHECK_ACCESS_POINT_EXIST", ap("AP1")).getString(result));
        assertEquals("IN_PERSISTENCE_SECONDARY", send("CHECK_ACCESS_POINT_EXIST", ap("AP2")).getString(result));
        assertEquals("NOT_IN_PERSISTENCE", send("CHECK_ACCESS_POINT_EXIST", ap("AP3")).getString(result));
        assertEquals(values("encrypted.network.key", "B"), send("LOAD_BACKBONE_KEY_EXCHANGE_DATA", ap("AP1")));
        assertEquals(values("encrypted.network.key", "N", "encrypted.backbone.key", "B"), send("LOAD_ALL_KEY_EXCHANGE_DATA", ap("AP1")));

        assertEquals("AP1", send("LOAD_ACESS_POINT_WITH_DEVICES", ap("AP1")).getString("primaryAccessPointId"));
        // After the load with devices, device AP2 is expected to point to the very AP1 object in
        // the access point map.
        assertSame(accessPoint, this.<String, ShareableHMIPDevice>map("devicemanagement.hmip.devices").get("AP2").getAccessPoint());

        send("DELETE_ACESS_POINT", ap("AP1"));
        assertEquals("NOT_IN_PERSISTENCE", send("CHECK_ACCESS_POINT_EXIST", ap("AP1")).getString(result));
        // After the delete, the network key load is expected to give the key with a null value
        // rather than an empty object.
        assertEquals(values("encrypted.network.key", null), send("LOAD_NETWORK_KEY_EXCHANGE_DATA", ap("AP1")));
    }

    @Test
    void deviceWithConfigurationAndLinkIsBackAfterRestart() throws Exception {
        restart(description(2));
        final CompletableFuture<JsonObject> notification = new CompletableFuture<>();
        // Adding the device is expected to send one notification with channel 1's operation mode
        // taken from the description.
        this.vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notification.complete(message.body()));
        linkedDevice();
        assertEquals(values("device.id", "DEV1", "channel.index", 1, "channel.operation.mode", "SWITCH"),
                notification.get(10, TimeUnit.SECONDS));
        send("SAVE_DEVICE_CONFIGURATION", channel("DEV1", 1).put("values", values("LEVEL", 5)));
        send("ADD_DEVICE_LINK_WITH_CONFIG", link().put("values", values("ON_TIME", 10)));
        // The pending ON_TIME equals the stored link value 10, so only OFF_TIME 3 is expected to
        // remain pending.
        send("SAVE_DEVICE_PENDING_LINK", link().put("values", values("ON_TIME", 10, "OFF_TIME", 3)));

        restart(description(2));
        send("LOAD_DEVICES", new JsonObject());
        final ShareableHMIPDevice device = this.<String, ShareableHMIPDevice>map("devicemanagement.hmip.devices").get("DEV1");
        // Channel 0's BURST_RX default is true, and the loaded device is expected to be a burst
        // listener.
        assertEquals(ListenerMode.BURST_LISTENER, device.getListenerMode());
        assertEquals("DEV2", device.getChannel(1).getLinkPartners().get(0).getLinkPartnerID());
        assertTrue(map("devicemanagement.hmip.devices").containsKey("AP1"));
        // The stored LEVEL 5 is expected to be merged with the description's defaults for the
        // other two parameters.
        assertEquals(values("LEVEL", 5, "NAME", "a", "CHANNEL_OPERATION_MODE", "SWITCH"), send("LOAD_DEVICE_CONFIGURATION", channel("DEV1", 1)));
        assertEquals(values("ON_TIME", 10), send("LOAD_DEVICE_LINK", link()));
        assertEquals(values("OFF_TIME", 3), send("LOAD_DEVICE_PENDING_LINK", link()));
    }

    @Test
    void pendingConfigurationKeepsOnlyChangesWithOptimization() throws Exception {
        restart(description(2));
        linkedDevice();
        // LEVEL 0 equals the default, so only NAME b is expected to stay pending.
        send("SAVE_DEVICE_PENDING_CONFIGURATION", channel("DEV1", 1).put("values", values("LEVEL", 0, "NAME", "b")));
        assertEquals(values("NAME", "b"), send("LOAD_DEVICE_PENDING_CONFIGURATION", channel("DEV1", 1)));
        // Without optimization LEVEL 0 is kept; after NAME b is saved as configuration, the
        // pending values are expected to be LEVEL 0 alone.
        send("SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION", channel("DEV1", 1).put("values", values("LEVEL", 0)));
        send("SAVE_DEVICE_CONFIGURATION", channel("DEV1", 1).put("values", values("NAME", "b")));
        assertEquals(values("LEVEL", 0), send("LOAD_DEVICE_PENDING_CONFIGURATION", channel("DEV1", 1)));
        // Saving LEVEL 7 without optimization leaves the pending LEVEL 0 in place, and UNDEFINED,
        // which the description does not name, is expected to be left out of the configuration.
        send("SAVE_DEVICE_CONFIGURATION_WITHOUT_OPTIMIZATION", channel("DEV1", 1).put("values", values("LEVEL", 7, "UNDEFINED", 1)));
        assertEquals(values("LEVEL", 0), send("LOAD_DEVICE_PENDING_CONFIGURATION", channel("DEV1", 1)));

        send("SAVE_DEVICE", channel("DEV1", 0));
        assertEquals(values("LEVEL", 7, "NAME", "b", "CHANNEL_OPERATION_MODE", "SWITCH"), send("LOAD_DEVICE_CONFIGURATION", channel("DEV1", 1)));
        // An unknown channel or device is expected to give an empty object, not a failure.
        assertEquals(new JsonObject(), send("LOAD_DEVICE_CONFIGURATION", channel("DEV1", 9)));
        assertEquals(new JsonObject(), send("LOAD_DEVICE_CONFIGURATION", channel("DEV9", 1)));
    }

    @Test
    void linkConfigurationsAreSavedRemovedAndCleanedUp() throws Exception {
        restart(description(2));
        final ShareableHMIPDevice device = linkedDevice();
        send("ADD_DEVICE_LINK", link());
        // The pending values are saved without optimization; storing ON_TIME 10 for the link
        // afterwards is expected to leave only OFF_TIME 3 pending.
        send("SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION", link().put("values", values("ON_TIME", 10, "OFF_TIME", 3)));
        send("SAVE_DEVICE_LINK", link().put("values", values("ON_TIME", 10)));
        assertEquals(values("OFF_TIME", 3), send("LOAD_DEVICE_PENDING_LINK", link()));
        send("REMOVE_DEVICE_LINK", link());
        assertEquals(new JsonObject(), send("LOAD_DEVICE_LINK", link()));

        send("ADD_DEVICE_LINK_WITH_CONFIG", link().put("values", values("ON_TIME", 10)));
        // Clearing the partners in memory and saving the device stores it without the link, while
        // the link configuration stays on disk.
        device.getChannel(1).getLinkPartners().clear();
        send("SAVE_DEVICE", channel("DEV1", 0));
        restart(description(2));
        send("LOAD_DEVICES", new JsonObject());
        this.<String, ShareableHMIPDevice>map("devicemanagement.hmip.devices").get("DEV1").getChannel(1)
                .addLinkPartner(new LinkPartner("DEV2", 1, new byte[] {4, 5, 6}));
        assertEquals(new JsonObject(), send("LOAD_DEVICE_LINK", link()));
    }

    @Test
    void onlyIncludedDevicesAreSavedUntilDeleted() throws Exception {
        restart(description(2));
        device("DEV1", 2).setInclusionState(InclusionState.TO_BE_EXCLUDED);
        // A device in state TO_BE_EXCLUDED is expected to get no file from SAVE_DEVICE.
        send("SAVE_DEVICE", channel("DEV1", 0));
        assertFalse(Files.exists(this.folder.resolve("DEV1.dev")));

        linkedDevice();
        // linkedDevice replaces DEV1 with an included device, and its ADD_DEVICE writes DEV1.dev,
        // named by the device id plus .dev.
        assertTrue(Files.exists(this.folder.resolve("DEV1.dev")));
        send("DELETE_DEVICE", channel("DEV1", 0));
        assertFalse(Files.exists(this.folder.resolve("DEV1.dev")));
    }

    @Test
    void migrationsRunOnce() throws Exception {
        restart(description(2));
        // A separate Kryo writes device files in the VersionendPersistentDevice form with the
        // serializer given here; its maps come from the instance that the first restart started.
        final Kryo kryo = new Kryo();
        kryo.addDefaultSerializer(ShareableHMIPDevice.class, new HMIPDeviceSerializer(map("devicemanagement.hmip.devicetypes"),
                map("devicemanagement.hmip.accesspoints"), new HashMap<>(), true));
        final Path file = this.folder.resolve("DEV1.dev");
        final Path laterFile = this.folder.resolve("DEV2.dev");
        // DEV1 is written with release version 0 and PERMANENT_LISTENER_WIRED, DEV2 with release
        // version 8 and NON_LISTENER; path == file works because the loop gets the same Path
        // objects from the list.
        for (final Path path : List.of(file, laterFile)) {
            final String id = path.getFileName().toString().replace(".dev", "");
            final VersionendPersistentDevice legacy = new VersionendPersistentDevice(device(id, 2));
            legacy.setReleaseVersion(path == file ? 0 : 8);
            legacy.getDevice().setListenerMode(path == file ? ListenerMode.PERMANENT_LISTENER_WIRED : ListenerMode.NON_LISTENER);
            try (Output output = new Output(Files.newOutputStream(path))) {
                kryo.writeClassAndObject(output, legacy);
            }
        }
        // With a modification time of 0, any rewrite of DEV2.dev by the load becomes visible.
        Files.setLastModifiedTime(laterFile, FileTime.fromMillis(0));

        restart(description(2));
        send("LOAD_DEVICES", new JsonObject());
        // Migrating DEV1 from version 0 is expected to leave channel 0's default LOW_BAT_LIMIT 1.1
        // as a pending configuration value.
        assertEquals(values("LOW_BAT_LIMIT", 1.1), send("LOAD_DEVICE_PENDING_CONFIGURATION", channel("DEV1", 0)));
        // DEV2 is expected to be rewritten on this first load as well.
        assertTrue(Files.getLastModifiedTime(laterFile).toMillis() > 0);
        // With both times reset to 0, a second load that rewrote either file would change them, so
        // unchanged times show that no migration ran again.
        Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        Files.setLastModifiedTime(laterFile, FileTime.fromMillis(0));

        restart(description(2));
        send("LOAD_DEVICES", new JsonObject());
        assertEquals(FileTime.fromMillis(0), Files.getLastModifiedTime(file));
        assertEquals(FileTime.fromMillis(0), Files.getLastModifiedTime(laterFile));
    }

    @Test
    void genericMigrationKeepsStoredChannelsWhenTheDescriptionGrows() throws Exception {
        restart(description(2));
        linkedDevice();
        send("SAVE_DEVICE_CONFIGURATION", channel("DEV1", 1).put("values", values("LEVEL", 5)));

        // The description now has three channels, while the stored device has two.
        restart(description(3));
        send("LOAD_DEVICES", new JsonObject());
        final ShareableHMIPDevice device = this.<String, ShareableHMIPDevice>map("devicemanagement.hmip.devices").get("DEV1");
        // The loaded device is expected to take the three channels of the new description and keep
        // channel 1's link and its saved LEVEL 5.
        assertEquals(3, device.getChannelList().size());
        assertEquals("DEV2", device.getChannel(1).getLinkPartners().get(0).getLinkPartnerID());
        assertEquals(5, send("LOAD_DEVICE_CONFIGURATION", channel("DEV1", 1)).getInteger("LEVEL"));
    }
}
