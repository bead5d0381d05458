package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.shareddata.LocalMap;

import java.util.Map;

/**
 * Writes a device's own fields, the id of its access point and its channels with their link
 * partners. Reading takes the access point from the shared map, creating it there when absent
 * (secondary access points exist only as devices), and the description from the device types map.
 * <p>
 * A file whose channel count differs from that of the type's current description cannot be read:
 * in analyze mode the read records the device id with the stored count in the shared
 * channelCountChangeDevices; a later normal read of a recorded device keeps the stored channels
 * that still exist and builds the rest from the description. The record goes when the device is
 * written with its new channel count, so that its file stays readable until then.
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

	private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;

	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	private final Map<String, Integer> channelCountChangeDevices;

	private boolean analyzeMode;

	/**
	 * @param migrateChannelCount both callers ask for the channel count migration, which is always on
	 */
	public HMIPDeviceSerializer(final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
			final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap,
			final Map<String, Integer> channelCountChangeDevices, final boolean migrateChannelCount) {
		this.deviceTypesMap = deviceTypesMap;
		this.accessPointMap = accessPointMap;
		this.channelCountChangeDevices = channelCountChangeDevices;
	}

	public void setAnalyzeMode(final boolean analyzeMode) {
		this.analyzeMode = analyzeMode;
	}

	@Override
	public void write(final Kryo kryo, final Output output, final ShareableHMIPDevice device) {
		// The record goes first: this write stores the current channel count, which makes the file
		// readable again.
		this.channelCountChangeDevices.remove(device.getID());
		output.writeString(device.getID());
		// writeBytes stores no length; read takes exactly 3 bytes back.
		output.writeBytes(device.getAddress());
		output.writeInt(device.getDeviceType().getManufacturerCode());
		output.writeInt(device.getDeviceType().getId());
		output.writeString(device.getAccessPoint().getID());
		output.writeString(device.getInclusionState().name());
		output.writeString(device.getListenerMode().name());
		output.writeInt(device.getFirmwareVersion());
		output.writeBoolean(device.isDeviceConfigPending());
		output.writeInt(device.getChannelList().size());
		for (final IChannel channel : device.getChannelList()) {
			output.writeInt(channel.getLinkPartners().size());
			for (final LinkPartner linkPartner : channel.getLinkPartners()) {
				output.writeString(linkPartner.getLinkPartnerID());
				output.writeInt(linkPartner.getChannelIndex());
				// Null addresses are allowed; writeObjectOrNull stores a marker for them.
				kryo.writeObjectOrNull(output, linkPartner.getAddress(), byte[].class);
				output.writeString(linkPartner.getState().name());
			}
		}
	}

	@Override
	public ShareableHMIPDevice read(final Kryo kryo, final Input input, final Class<ShareableHMIPDevice> type) {
		final String id = input.readString();
		final byte[] address = input.readBytes(3);
		// Arguments evaluate left to right, so the manufacturer code, written first, goes first
		// into the key.
		final DeviceTypeMapKey deviceType = new DeviceTypeMapKey(input.readInt(), input.readInt());
		final String accessPointId = input.readString();
		// valueOf throws for a name no longer in the enum, which fails the whole read.
		final InclusionState inclusionState = InclusionState.valueOf(input.readString());
		final ListenerMode listenerMode = ListenerMode.valueOf(input.readString());
		final int firmwareVersion = input.readInt();
		final boolean deviceConfigPending = input.readBoolean();
		final int storedChannelCount = input.readInt();

		final ShareableDeviceTypeList deviceTypeList = this.deviceTypesMap.get(deviceType);
		final DeviceDescription description = deviceTypeList == null ? null : deviceTypeList.getDeviceDescription();
		// Without a description the stored count is taken as is, so the check below cannot fail.
		final int channelCount = description == null ? storedChannelCount : description.getChannelDescriptionList().size();
		if (channelCount != storedChannelCount) {
			if (this.analyzeMode) {
				// For example, 3 stored against 4 described records the id with 3.
				this.channelCountChangeDevices.put(id, storedChannelCount);
			}
			// A normal read fails unless an earlier analyze run recorded this device.
			if (this.analyzeMode || !this.channelCountChangeDevices.containsKey(id)) {
				throw new KryoException("DEV " + id + ": stored with " + storedChannelCount + " channels, its description has "
						+ channelCount);
			}
		}

		// Built with the described count: stored 3, described 4 gives channels 0 to 2 their stored
		// partners and channel 3 none.
		final ShareableHMIPDevice device = new ShareableHMIPDevice(id, address, deviceType, description, channelCount);
		// Loops over the stored count, since the stream holds that many channel records and each
		// must be consumed.
		for (int i = 0; i < storedChannelCount; i++) {
			final int linkPartnerCount = input.readInt();
			for (int j = 0; j < linkPartnerCount; j++) {
				final LinkPartner linkPartner = new LinkPartner(input.readString(), input.readInt(),
						kryo.readObjectOrNull(input, byte[].class));
				linkPartner.setState(LinkState.valueOf(input.readString()));
				// Partners of channels that no longer exist are still read to advance the stream,
				// then dropped.
				if (i < channelCount) {
					device.getChannel(i).addLinkPartner(linkPartner);
				}
			}
		}
		device.setInclusionState(inclusionState);
		device.setListenerMode(listenerMode);
		device.setFirmwareVersion(firmwareVersion);
		device.setDeviceConfigPending(deviceConfigPending);
		// Must follow adding the partners, since the flag is derived from their states.
		device.updateLinkConfigPending();

		// Putting a new access point into the shared map makes later devices of it share one
		// instance.
		ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);
		if (accessPoint == null) {
			// the first connection of a secondary access point is not known
			accessPoint = new ShareableHMIPAccessPoint(accessPointId, 0L);
			this.accessPointMap.put(accessPointId, accessPoint);
		}
		device.setAccessPoint(accessPoint);
		return device;
	}
}
