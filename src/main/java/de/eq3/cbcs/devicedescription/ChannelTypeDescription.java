/*
 * Keeps the type, link role and configuration description of one channel type, fixed at
 * construction. Channel reads its configuration parameters through getConfigurationDescription.
 */
package de.eq3.cbcs.devicedescription;

/**
 * The description of a channel type: its type, its role in links and its configuration parameters.
 */
public class ChannelTypeDescription {

    private final ChannelType channelType;

    private final LinkRole linkRole;

    /**
     * A described channel needs this to be non-null, because Channel.getConfigurationParameter
     * calls getParameter on it without a null check.
     */
    private final ConfigurationDescription configurationDescription;

    public ChannelTypeDescription(final ChannelType channelType, final LinkRole linkRole,
            final ConfigurationDescription configurationDescription) {
        this.channelType = channelType;
        this.linkRole = linkRole;
        this.configurationDescription = configurationDescription;
    }

    public ChannelType getChannelType() {
        return this.channelType;
    }

    public LinkRole getLinkRole() {
        return this.linkRole;
    }

    public ConfigurationDescription getConfigurationDescription() {
        return this.configurationDescription;
    }
}
