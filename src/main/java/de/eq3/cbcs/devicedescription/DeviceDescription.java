package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The description of a device type: the descriptions of its channels, channel 0 first.
 */
public class DeviceDescription {

    private final List<ChannelDescription> channelDescriptionList;

    public DeviceDescription(final List<ChannelDescription> channelDescriptionList) {
        this.channelDescriptionList = channelDescriptionList;
    }

    public List<ChannelDescription> getChannelDescriptionList() {
        // Its size is the channel count that HMIPDeviceSerializer compares with the stored count;
        // index i describes channel i.
        return this.channelDescriptionList;
    }
}
