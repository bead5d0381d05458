package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What is persisted of a device: the device, its current and pending channel configurations and
 * its current and pending link configurations, the latter by channel index and link partner.
 */
public class PersistentDevice {

    private ShareableHMIPDevice device;

    private PersistentDeviceConfiguration configuration = new PersistentDeviceConfiguration();

    private PersistentDeviceConfiguration pendingConfiguration = new PersistentDeviceConfiguration();

    final Map<String, PersistentDeviceLinkConfiguration> linkConfigurations = new HashMap<>();

    final Map<String, PersistentDeviceLinkConfiguration> pendingLinkConfigurations = new HashMap<>();

    /**
     * For deserialization.
     */
    protected PersistentDevice() {
    }

    /**
     * A fresh configuration: the description's defaults for every channel, nothing pending.
     */
    public PersistentDevice(final ShareableHMIPDevice device) {
        this.device = device;
        // One set per channel of the device, in channel order.
        for (int i = 0; i < device.getChannelList().size(); i++) {
            this.configuration.addChannelConfiguration(device, i);
        }
    }

    /**
     * Shares the configuration objects and the link configurations of the source, so changes to
     * their values reach both. Only the two link maps are new, so adding or removing a link does
     * not change the source.
     */
    public PersistentDevice(final PersistentDevice persistentDevice) {
        this.device = persistentDevice.device;
        this.configuration = persistentDevice.configuration;
        this.pendingConfiguration = persistentDevice.pendingConfiguration;
        this.linkConfigurations.putAll(persistentDevice.linkConfigurations);
        this.pendingLinkConfigurations.putAll(persistentDevice.pendingLinkConfigurations);
    }

    public ShareableHMIPDevice getDevice() {
        return this.device;
    }

    public void setDevice(final ShareableHMIPDevice device) {
        this.device = device;
    }

    public PersistentDeviceConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * @return the pending configuration, with an empty set for each channel that the current
     *         configuration has and it lacks
     */
    public PersistentDeviceConfiguration getPendingConfiguration() {
        // Pads with empty sets, so pending channel i exists whenever current channel i does. The
        // padding stays in the pending configuration.
        while (this.pendingConfiguration.channels.size() < this.configuration.channels.size()) {
            this.pendingConfiguration.channels.add(new HashMap<>());
        }
        return this.pendingConfiguration;
    }

    /**
     * @return the link's configuration, or null when the link has none
     */
    public PersistentDeviceLinkConfiguration getLinkConfiguration(final int channelIndex, final LinkPartner linkPartner) {
        return this.linkConfigurations.get(linkKey(channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
    }

    /**
     * @return the link's pending configuration, or null when the link has none
     */
    public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(final int channelIndex, final LinkPartner linkPartner) {
        return this.pendingLinkConfigurations.get(linkKey(channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
    }

    /**
     * Gives the link an empty current and pending configuration where it has none.
     */
    public void addLinkConfiguration(final int channelIndex, final LinkPartner linkPartner) {
        // The same key serves both maps, so current and pending entries of a link come and go
        // together.
        final String key = linkKey(channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
        // An existing link keeps its values.
        this.linkConfigurations.putIfAbsent(key, new PersistentDeviceLinkConfiguration());
        this.pendingLinkConfigurations.putIfAbsent(key, new PersistentDeviceLinkConfiguration());
    }

    public void removeLinkConfiguration(final int channelIndex, final String linkPartnerId, final int linkPartnerChannelIndex) {
        final String key = linkKey(channelIndex, linkPartnerId, linkPartnerChannelIndex);
        this.linkConfigurations.remove(key);
        this.pendingLinkConfigurations.remove(key);
    }

    /**
     * Drops the current and pending configurations of links whose partner the device's channel no
     * longer has.
     *
     * @return true if any was dropped
     */
    boolean removeLinkConfigurationsWithoutPartner() {
        boolean removed = false;
        // Needs the device to be set: each key is checked against the device's channels.
        for (final Map<String, PersistentDeviceLinkConfiguration> links : List.of(this.linkConfigurations, this.pendingLinkConfigurations)) {
            removed |= links.keySet().removeIf(key -> {
                // At most three parts, so a partner id that contains '/' stays whole. Keys from
                // linkKey always parse.
                final String[] parts = key.split("/", 3);
                final IChannel channel = this.device.getChannel(Integer.parseInt(parts[0]));
                // A missing channel drops every link of that index. The partner is looked up by id
                // first, then by its channel index.
                return channel == null || channel.getLinkPartner(parts[2], Integer.parseInt(parts[1])) == null;
            });
        }
        return removed;
    }

    /**
     * The key of a link: channel index, link partner channel index and link partner id, in this
     * order and separated by '/'.
     */
    static String linkKey(final int channelIndex, final String linkPartnerId, final int linkPartnerChannelIndex) {
        // Example: channel 1 linked to channel 2 of partner P gives "1/2/P".
        return channelIndex + "/" + linkPartnerChannelIndex + "/" + linkPartnerId;
    }
}
