package de.eq3.cbcs.devicedescription;

/**
 * The description of one channel of a device type.
 */
public class ChannelDescription {

    /**
     * Set once in the constructor; the class offers no way to replace it.
     */
    private final ChannelTypeDescription channelTypeDescription;

    public ChannelDescription(final ChannelTypeDescription channelTypeDescription) {
        this.channelTypeDescription = channelTypeDescription;
    }

    public ChannelTypeDescription getChannelTypeDescription() {
        return this.channelTypeDescription;
    }
}
