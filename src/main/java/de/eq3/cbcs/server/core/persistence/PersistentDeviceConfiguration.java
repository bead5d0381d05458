package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration values of a device, one set per channel.
 */
public class PersistentDeviceConfiguration {

    /**
     * Index i holds the values of channel i. Package access lets PersistentDevice and
     * AbstractPersistency read and pad the list directly.
     */
    final List<Map<String, Object>> channels = new ArrayList<>();

    public int getConfigurationSize() {
        return this.channels.size();
    }

    /**
     * @return the channel's values as a live view: changes to it change the configuration
     */
    public JsonObject getConfigurationValues(final int channelIndex) throws InvalidChannelIndexException {
        // Wraps the stored map without copying it.
        return new JsonObject(channel(channelIndex));
    }

    public void setConfigurationValues(final int channelIndex, final Map<String, Object> values)
            throws InvalidChannelIndexException {
        // Only validates the index, so a bad index throws before anything is replaced.
        channel(channelIndex);
        // Stores a copy: later changes to values do not reach the configuration.
        this.channels.set(channelIndex, new HashMap<>(values));
    }

    public void removeConfigurationValue(final int channelIndex, final String name) throws InvalidChannelIndexException {
        channel(channelIndex).remove(name);
    }

    /**
     * Inserts the configuration of channel channelIndex with the defaults of its description.
     */
    public void addChannelConfiguration(final ShareableHMIPDevice device, final int channelIndex) {
        // Inserts at the index and shifts any later channels up. An index past the end throws
        // IndexOutOfBoundsException.
        this.channels.add(channelIndex, defaults(device.getChannel(channelIndex)));
    }

    /**
     * Adds the defaults of the parameters that the channel's description defines and its
     * configuration lacks.
     */
    public void addMissingChannelParameter(final ShareableHMIPDevice device, final int channelIndex) {
        // No range check here: a bad index throws IndexOutOfBoundsException. A value stored as
        // null counts as absent and gets the default.
        defaults(device.getChannel(channelIndex)).forEach(this.channels.get(channelIndex)::putIfAbsent);
    }

    private Map<String, Object> channel(final int channelIndex) throws InvalidChannelIndexException {
        if (channelIndex < 0 || channelIndex >= this.channels.size()) {
            throw new InvalidChannelIndexException(channelIndex);
        }
        return this.channels.get(channelIndex);
    }

    private static Map<String, Object> defaults(final IChannel channel) {
        final Map<String, Object> values = new HashMap<>();
        // A channel without a description gets an empty set. Default values may be null.
        if (channel != null && channel.getChannelDescription() != null) {
            channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription().getParameters()
                    .forEach((name, parameter) -> values.put(name, parameter.getDefaultValue()));
        }
        return values;
    }
}
