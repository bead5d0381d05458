/*
 * Tests AccessPointUpdateLoaderWorker, which reads firmware packs from a fw directory and a ccu
 * directory in a temporary folder. Each pack consists of an info properties file and a zip whose
 * info entry holds a FirmwareVersion line. A test writes packs, sends a command on
 * firmware.update.loader.command, captures the follow-up command the worker forwards on
 * firmware.update.subsystem.command, and then checks the shared map "UpdateServerData", which is
 * keyed by device name.
 */
package de.eq3.ccu.hmip.accesspoint.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.eq3.ccu.hmip.accesspoint.update.util.AccessPointFirmwarePackDto;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.junit5.VertxExtension;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(VertxExtension.class)
class AccessPointUpdateLoaderWorkerTest {

    @TempDir
    Path folder;

    private Vertx vertx;

    private LocalMap<String, AccessPointFirmwarePackDto> packs;

    @BeforeEach
    void deploy(final Vertx vertx) throws Exception {
        this.vertx = vertx;
        this.packs = vertx.sharedData().getLocalMap("UpdateServerData");
        // Neither directory exists at deploy time; the tests create them afterwards.
        final JsonObject config = new JsonObject().put("directory", this.folder.resolve("fw").toString())
                .put(AccessPointUpdateLoaderWorker.CCU_PROVIDED_AC_FW_DIRECTORY_PROPERTY_KEY, this.folder.resolve("ccu").toString());
        vertx.deployVerticle(new AccessPointUpdateLoaderWorker(), new DeploymentOptions().setWorker(true).setConfig(config))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static void zip(final Path file, final String version) throws Exception {
        // Writes a zip with a single entry named info holding the FirmwareVersion line.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("info"));
            zip.write(("FirmwareVersion=" + version + "\n").getBytes());
        }
    }

    private void pack(final String subdirectory, final String info, final String version) throws Exception {
        // The subdirectory may be nested, for example "drap/2", which createDirectories handles;
        // calling pack again for the same subdirectory overwrites both files.
        final Path directory = Files.createDirectories(this.folder.resolve("fw").resolve(subdirectory));
        Files.writeString(directory.resolve("info"), "# pack\n" + info);
        zip(directory.resolve("pack.zip"), version);
    }

    private JsonObject send(final JsonObject command) throws Exception {
        final CompletableFuture<JsonObject> forwarded = new CompletableFuture<>();
        // The consumer is registered before the command is sent so the forwarded message cannot be
        // missed, and unregistered afterwards so the next send starts with a fresh consumer.
        final MessageConsumer<JsonObject> consumer = this.vertx.eventBus()
                .consumer("firmware.update.subsystem.command", message -> forwarded.complete(message.body()));
        this.vertx.eventBus().send("firmware.update.loader.command", command);
        try {
            return forwarded.get(10, TimeUnit.SECONDS);
        } finally {
            consumer.unregister();
        }
    }

    private static JsonObject loadType(final int manufacturerCode, final int id) {
        return new JsonObject().put("command.type", "FIRMWARE_UPDATE_COMMAND_LOAD_TYPE")
                .put("device.type", new JsonObject().put("manufacturer.code", manufacturerCode).put("device.type.id", id));
    }

    @Test
    void loadAllReadsBothDirectoriesAndSkipsIncompletePacks() throws Exception {
        // A lower-case name in the info file still yields the key HMIP-HAP in the expected key
        // set; the unknown name and the pack without FirmwareVersion produce no entry.
        pack("hap", "Name=hmip-hap\nFirmwareVersion=1.2.3\n", "1.2.3");
        pack("drap/2", "Name=HMIPW-DRAP\nFirmwareVersion=2.0.0\n", "2.0.0");
        pack("unknown", "Name=HMIP-XYZ\nFirmwareVersion=1.0.0\n", "1.0.0");
        pack("noversion", "Name=HMIP-HAP-JS1\n", "1.0.0");
        final Path ccu = Files.createDirectories(this.folder.resolve("ccu"));
        zip(ccu.resolve("wlan.zip"), "3.0.1");
        // Each fwmap line pairs a name with a zip file; the missing zip and the unknown name add
        // no entry, and comment lines are skipped.
        Files.writeString(ccu.resolve("access.fwmap"), "# type file\nHMIP-HAP-JS1 missing.zip\nHMIP-WLAN-HAP wlan.zip\nHMIP-UNKNOWN x.zip\n");
        // A stale entry that the expected key set shows removed by LOAD_ALL.
        this.packs.put("OLD", new AccessPointFirmwarePackDto("old.zip", null));

        final JsonObject forwarded = send(new JsonObject().put("command.type", "FIRMWARE_UPDATE_COMMAND_LOAD_ALL"));

        assertEquals("FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES", forwarded.getString("command.type"));
        assertEquals(Set.of("HMIP-HAP", "HMIP-HAP-B1", "HMIPW-DRAP", "HMIP-WLAN-HAP"), this.packs.keySet());
        // Version 1.2.3 is expected as 1 * 65536 + 2 * 256 + 3 = 66051.
        assertEquals(65536 + 2 * 256 + 3, this.packs.get("HMIP-HAP").getAvailableApplicationVersion().getVersionAsInt());
        // Both names map to the very same pack instance.
        assertSame(this.packs.get("HMIP-HAP"), this.packs.get("HMIP-HAP-B1"));
        // Version 3.0.1 from the ccu zip becomes 3 * 65536 + 0 * 256 + 1 = 196609.
        assertEquals(3 * 65536 + 1, this.packs.get("HMIP-WLAN-HAP").getAvailableApplicationVersion().getVersionAsInt());
    }

    @Test
    void loadTypeLoadsOnlyThatTypeAndSendsTheTypedCheck() throws Exception {
        pack("hap", "Name=HMIP-HAP\nFirmwareVersion=1.2.3\n", "1.2.3");
        pack("drap", "Name=HMIPW-DRAP\nFirmwareVersion=2.0.0\n", "2.0.0");

        // Only the HMIPW-DRAP entry is expected to load for this type, and the forwarded check
        // repeats the requested device.type object unchanged.
        final JsonObject forwarded = send(loadType(1, 349));

        assertEquals("FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE", forwarded.getString("command.type"));
        assertEquals(new JsonObject().put("manufacturer.code", 1).put("device.type.id", 349), forwarded.getJsonObject("device.type"));
        assertEquals(Set.of("HMIPW-DRAP"), this.packs.keySet());
    }

    @Test
    void onlyANewerVersionReplacesALoadedPack() throws Exception {
        pack("hap", "Name=HMIP-HAP\nFirmwareVersion=1.0.0\n", "1.0.0");
        send(loadType(1, 270));
        final AccessPointFirmwarePackDto first = this.packs.get("HMIP-HAP");

        send(loadType(1, 270));
        // Loading the same version again keeps the instance already in the map.
        assertSame(first, this.packs.get("HMIP-HAP"));

        // Rewrites the pack with version 1.0.1, which is 65536 + 0 * 256 + 1 = 65537 and therefore
        // newer, so the entry is replaced.
        pack("hap", "Name=HMIP-HAP\nFirmwareVersion=1.0.1\n", "1.0.1");
        send(loadType(1, 270));
        assertNotSame(first, this.packs.get("HMIP-HAP"));
        assertEquals(65537, this.packs.get("HMIP-HAP").getAvailableApplicationVersion().getVersionAsInt());
        // After the replacement, HMIP-HAP-B1 again shares the new instance.
        assertSame(this.packs.get("HMIP-HAP"), this.packs.get("HMIP-HAP-B1"));
    }
}
