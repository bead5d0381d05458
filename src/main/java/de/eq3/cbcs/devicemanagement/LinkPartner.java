package de.eq3.cbcs.devicemanagement;

import java.util.Arrays;

/**
 * The partner of a link of a channel: a channel of another (or the same) device.
 */
public class LinkPartner {

    /**
     * The central unit stands in the links of a device under this address.
     */
    private static final byte[] CENTRAL_ADDRESS = {0, 0, 0};

    private final String linkPartnerID;

    private final int channelIndex;

    /**
     * May be null: the serializer stores it with writeObjectOrNull, and isCentralDeviceLink then
     * returns false.
     */
    private final byte[] address;

    /**
     * New partners start established; a read from file overrides this with the stored state.
     */
    private volatile LinkState state = LinkState.ESTABLISHED;

    public LinkPartner(final String linkPartnerID, final int channelIndex, final byte[] address) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
        this.address = address;
    }

    public String getLinkPartnerID() {
        return this.linkPartnerID;
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    public byte[] getAddress() {
        return this.address;
    }

    public LinkState getState() {
        return this.state;
    }

    public void setState(final LinkState state) {
        this.state = state;
    }

    /**
     * @return true when the partner is the central unit, which has the address 000000
     */
    public boolean isCentralDeviceLink() {
        return Arrays.equals(this.address, CENTRAL_ADDRESS);
    }
}
