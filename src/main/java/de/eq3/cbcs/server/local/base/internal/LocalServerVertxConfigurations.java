/*
 * Builds the JsonObject configurations for other verticles from ServiceProperties, filling in a
 * default for each unset key. Each call returns a freshly built object.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.json.JsonObject;

public final class LocalServerVertxConfigurations {

    private LocalServerVertxConfigurations() {
        // Hidden constructor for utility class
    }

    public static JsonObject getPersistenceConfig() {
        JsonObject persistenceConfig = new JsonObject();
        // An unset Persistence.Home gives an empty directory: the worker then stores nothing.
        persistenceConfig.put("directory", ServiceProperties.get("Persistence.Home", ""));
        return persistenceConfig;
    }

    /**
     * maxRetry is fixed at 10, and handlerFile points one directory above Persistence.Home.
     * Legacy.ResponseTimeout defaults to 40, and a non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    public static JsonObject getLegacyConfig() {
        JsonObject legacyConfig = new JsonObject();
        legacyConfig.put("Legacy.Encoding", ServiceProperties.get("Legacy.Encoding", "UTF-8"));
        legacyConfig.put("maxRetry", 10);
        legacyConfig.put("handlerFile", ServiceProperties.get("Persistence.Home") + "/../LegacyService.handlers");
        legacyConfig.put("Legacy.ResponseTimeout", Long.parseLong(ServiceProperties.get("Legacy.ResponseTimeout", "40")));
        legacyConfig.put("Legacy.ReplacementURL", ServiceProperties.get("Legacy.ReplacementURL", "127.0.0.1"));
        return legacyConfig;
    }

    /**
     * The directory key is left out when FirmwareUpdate.BG.OTAU.Home is unset, so consumers see an
     * absent key rather than a null value.
     */
    public static JsonObject getFirmwareUpdateLoaderConfig() {
        JsonObject firmwareUpdateConfig = new JsonObject();
        String firmwareUpdateDir = ServiceProperties.get("FirmwareUpdate.BG.OTAU.Home");
        if (firmwareUpdateDir != null) {
            firmwareUpdateConfig.put("directory", firmwareUpdateDir);
        }
        return firmwareUpdateConfig;
    }
    
    /**
     * Each value is copied under its own property name. Defaults are true for multicast, 50 for
     * both handler maxima and for the multicast check interval, and 40 for the event register
     * threshold.
     */
    public static JsonObject getFirmwareSubsystemConfig() {
        JsonObject firmwareSubsystemConfig = new JsonObject();
        
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.Multicast.Enabled",
                ServiceProperties.getBool("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.max.permanent",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.max.event",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.max.event", 50));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold", 40));
        firmwareSubsystemConfig.put("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval",
                ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval", 50));
                
        return firmwareSubsystemConfig;
    }

}
