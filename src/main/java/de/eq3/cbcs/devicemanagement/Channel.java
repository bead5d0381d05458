/*
 * Holds one channel's description, link partners and operation mode, and answers parameter lookups
 * by going through description, channel type and configuration. Link partners sit in a
 * copy-on-write list, so getLinkPartner and other readers iterate a snapshot while other threads
 * add partners. The operation mode is volatile for the same cross-thread visibility.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ParameterDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a device; its description is null when the device type has none.
 */
public class Channel implements IChannel {

    private final ChannelDescription channelDescription;

    private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();

    private volatile String operationMode;

    public Channel(final ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ParameterDescription getConfigurationParameter(final String name) {
        // A channel without a description defines no parameters, so the lookup returns null
        // instead of dereferencing null.
        if (this.channelDescription == null) {
            return null;
        }
        return this.channelDescription.getChannelTypeDescription().getConfigurationDescription().getParameter(name);
    }

    @Override
    public ChannelDescription getChannelDescription() {
        return this.channelDescription;
    }

    @Override
    public List<LinkPartner> getLinkPartners() {
        return this.linkPartners;
    }

    @Override
    public void addLinkPartner(final LinkPartner linkPartner) {
        this.linkPartners.add(linkPartner);
    }

    @Override
    public LinkPartner getLinkPartner(final String id, final int channelIndex) {
        // This is a linear scan in insertion order, and it returns the first partner that matches
        // both id and channel index. A duplicate added later is never returned.
        for (final LinkPartner linkPartner : this.linkPartners) {
            if (linkPartner.getLinkPartnerID().equals(id) && linkPartner.getChannelIndex() == channelIndex) {
                return linkPartner;
            }
        }
        return null;
    }

    @Override
    public String getOperationMode() {
        return this.operationMode;
    }

    @Override
    public void setOperationMode(final String operationMode) {
        this.operationMode = operationMode;
    }
}
