/*
 * Models one device shared between verticles. Identity, address, type and description are final,
 * and the channel list is built once in the constructor. The changeable state (access point,
 * inclusion state, listener mode, firmware version and pending flags) lives in volatile fields, so
 * a write on one thread is visible to readers on others. HMIPDeviceSerializer builds the device
 * and fills link partners and state. It calls updateLinkConfigPending last, because that flag is
 * derived from the partners' link states and is not stored.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicemanagement.Channel;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.List;

/**
 * A device with its 3-byte radio address, its type, its channels and the access point it is bound
 * to. Its description is null when its type has none.
 */
public class ShareableHMIPDevice implements IDevice, Shareable {

    private final String id;

    private final byte[] address;

    private final DeviceTypeMapKey deviceType;

    private final DeviceDescription deviceDescription;

    /**
     * getChannelList returns this list itself, so its size stays the constructor's channel count
     * unless a caller changes it.
     */
    private final List<IChannel> channelList = new ArrayList<>();

    private volatile ShareableHMIPAccessPoint accessPoint;

    /**
     * A new device is UNKNOWN and NON_LISTENER until a caller sets its real state.
     */
    private volatile InclusionState inclusionState = InclusionState.UNKNOWN;

    private volatile ListenerMode listenerMode = ListenerMode.NON_LISTENER;

    private volatile int firmwareVersion;

    private volatile boolean deviceConfigPending;

    private volatile boolean linkConfigPending;

    /**
     * Creates the device with channelCount channels, each with its description from the device
     * description where that has one.
     */
    public ShareableHMIPDevice(final String id, final byte[] address, final DeviceTypeMapKey deviceType,
            final DeviceDescription deviceDescription, final int channelCount) {
        this.id = id;
        this.address = address;
        this.deviceType = deviceType;
        this.deviceDescription = deviceDescription;
        // Channels beyond the description's list get a null description. For example, channelCount
        // 4 with a three-entry description gives described channels 0 to 2 and an undescribed
        // channel 3, whose parameter lookups return null. A null description leaves every channel
        // undescribed.
        for (int i = 0; i < channelCount; i++) {
            this.channelList.add(new Channel(deviceDescription != null && i < deviceDescription.getChannelDescriptionList().size()
                    ? deviceDescription.getChannelDescriptionList().get(i) : null));
        }
    }

    @Override
    public String getID() {
        return this.id;
    }

    /**
     * Returns the array itself; DeviceAddressingUtil compares it by content with Arrays.equals.
     */
    public byte[] getAddress() {
        return this.address;
    }

    @Override
    public DeviceTypeMapKey getDeviceType() {
        return this.deviceType;
    }

    public DeviceDescription getDeviceDescription() {
        return this.deviceDescription;
    }

    public List<IChannel> getChannelList() {
        return this.channelList;
    }

    /**
     * @return the channel of that index, or null when the device has none
     */
    public IChannel getChannel(final int index) {
        // Negative indices, or indices at or above the channel count, give null instead of
        // throwing. For example, index 3 of a three-channel device returns null.
        return index >= 0 && index < this.channelList.size() ? this.channelList.get(index) : null;
    }

    public ShareableHMIPAccessPoint getAccessPoint() {
        return this.accessPoint;
    }

    public void setAccessPoint(final ShareableHMIPAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    public InclusionState getInclusionState() {
        return this.inclusionState;
    }

    public void setInclusionState(final InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    public ListenerMode getListenerMode() {
        return this.listenerMode;
    }

    public void setListenerMode(final ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(final int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isDeviceConfigPending() {
        return this.deviceConfigPending;
    }

    public void setDeviceConfigPending(final boolean deviceConfigPending) {
        this.deviceConfigPending = deviceConfigPending;
    }

    /**
     * The device's links are pending while one of its link partners is not established.
     */
    public void updateLinkConfigPending() {
        // Recomputed from scratch, so it must be called again after any partner's state changes. A
        // device without link partners gets false, since anyMatch over an empty stream is false.
        this.linkConfigPending = this.channelList.stream().flatMap(channel -> channel.getLinkPartners().stream())
                .anyMatch(linkPartner -> linkPartner.getState() != LinkState.ESTABLISHED);
    }
}
