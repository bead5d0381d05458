package de.eq3.cbcs.server.core.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration values of one link of a channel.
 */
public class PersistentDeviceLinkConfiguration {

    private final Map<String, Object> configurationValues = new HashMap<>();

    /**
     * The stored map itself: callers write into it, and saving picks their changes up.
     */
    public Map<String, Object> getConfigurationValues() {
        return this.configurationValues;
    }
}
