/*
 * Checks how LocalServerVertxConfigurations turns the loaded ServiceProperties into the JSON
 * configs of the persistence, legacy and firmware verticles. Each test writes its own properties
 * file and loads it before calling the getters: one with defaults only, one with configured
 * values, and one with a non-numeric timeout.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalServerVertxConfigurationsTest {

    @TempDir
    Path folder;

    /**
     * Writes the given text to the same file each time and loads it through ServiceProperties.
     */
    private void load(final String properties) throws Exception {
        final Path file = this.folder.resolve("test.properties");
        Files.writeString(file, properties);
        ServiceProperties.load(file.toString());
    }

    @Test
    void defaultsWithoutSettings() throws Exception {
        load("");

        // Defaults for an empty file: multicast enabled, both handler maxima 50, register
        // threshold 40 and check interval 50, with no other keys.
        assertEquals(new JsonObject().put("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true)
                .put("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50)
                .put("FirmwareUpdate.BG.OTAU.handlers.max.event", 50)
                .put("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold", 40)
                .put("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval", 50),
                LocalServerVertxConfigurations.getFirmwareSubsystemConfig());
        final JsonObject legacy = LocalServerVertxConfigurations.getLegacyConfig();
        assertEquals("UTF-8", legacy.getString("Legacy.Encoding"));
        // The default timeout is read back as a long value of 40.
        assertEquals(40L, legacy.getLong("Legacy.ResponseTimeout"));
        // Without FirmwareUpdate.BG.OTAU.Home the directory key is absent altogether, not present
        // with a null value.
        assertFalse(LocalServerVertxConfigurations.getFirmwareUpdateLoaderConfig().containsKey("directory"));
    }

    @Test
    void configuredValues() throws Exception {
        load("Persistence.Home=/data/store\nLegacy.ResponseTimeout=12\n"
                + "FirmwareUpdate.BG.OTAU.Multicast.Enabled=false\nFirmwareUpdate.BG.OTAU.handlers.max.event=7\n"
                + "FirmwareUpdate.BG.OTAU.Home=/data/fw\n");

        assertEquals("/data/store", LocalServerVertxConfigurations.getPersistenceConfig().getString("directory"));
        final JsonObject legacy = LocalServerVertxConfigurations.getLegacyConfig();
        // The handler file path is Persistence.Home with "/../LegacyService.handlers" appended,
        // left unnormalized.
        assertEquals("/data/store/../LegacyService.handlers", legacy.getString("handlerFile"));
        assertEquals(12L, legacy.getLong("Legacy.ResponseTimeout"));
        final JsonObject subsystem = LocalServerVertxConfigurations.getFirmwareSubsystemConfig();
        // Only the overridden keys change: multicast becomes false and max.event becomes 7, while
        // the other subsystem values keep their defaults.
        assertFalse(subsystem.getBoolean("FirmwareUpdate.BG.OTAU.Multicast.Enabled"));
        assertEquals(7, subsystem.getInteger("FirmwareUpdate.BG.OTAU.handlers.max.event"));
        assertEquals("/data/fw", LocalServerVertxConfigurations.getFirmwareUpdateLoaderConfig().getString("directory"));
    }

    @Test
    void nonNumericTimeoutFails() throws Exception {
        load("Legacy.ResponseTimeout=soon\n");

        // The value "soon" makes getLegacyConfig itself throw NumberFormatException instead of
        // falling back to the default of 40.
        assertThrows(NumberFormatException.class, LocalServerVertxConfigurations::getLegacyConfig);
    }
}
