/*
 * Base verticle for the persistence stores, holding the storage operations each store implements
 * together with helpers that share their logic. The configuration helpers load the stored device,
 * write into the live maps of its current and pending configuration, and then persist the whole
 * device through saveDevice. The link helpers first make sure the link has both a current and a
 * pending entry before writing, so the lookups that follow never return null. Other helpers fill
 * the shared local maps of the Vert.x instance and answer event-bus requests.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the persistence verticles: the storage operations a store implements, and the handling of
 * configurations and links on a {@link PersistentDevice} that every store shares.
 * <p>
 * Saving current values stores them and, with optimization, removes them from the pending values.
 * Saving pending values with optimization keeps only those that differ from the current ones.
 */
public abstract class AbstractPersistency extends AbstractVerticle {

    /**
     * Built with getClass(), so entries carry the name of the concrete store rather than this base
     * class.
     */
    protected final IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    public abstract void loadAllAccessPoints();

    public abstract JsonObject loadAccessPointWithDevices(String accessPointId);

    /**
     * Every mutating helper below ends with this call, after all in-memory changes to the device
     * are made.
     */
    public abstract void saveDevice(PersistentDevice device);

    public abstract void loadAllDevices();

    /**
     * The helpers here dereference the result without a null check, so an implementation has to
     * return a device.
     */
    public abstract PersistentDevice loadSpecificDevice(ShareableHMIPDevice device);

    public abstract PersistentDevice loadSpecificDevice(ShareableHMIPDevice device, boolean fetchConfigOnly);

    public abstract void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO,
            boolean backbone);

    public abstract AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String accessPointId, boolean backbone);

    public abstract AccessPointAllKeysExchangeDTO loadAllKeyExchangeData(String accessPointId);

    public abstract void saveAccessPointBlackList();

    protected void replyIfNeeded(final Message<JsonObject> message, final JsonObject response) {
        // Messages sent without expecting an answer carry no reply address, so only requests get
        // the response.
        if (message.replyAddress() != null) {
            message.reply(response);
        }
    }

    protected void replyWithEmptyResponseIfNeeded(final Message<JsonObject> message) {
        replyIfNeeded(message, new JsonObject());
    }

    /**
     * Gives the access point an entry of its own as primary access point, unless it has one.
     */
    protected void addAccessPointToCompoundInformation(final ShareableHMIPAccessPoint accessPoint) {
        final LocalMap<String, AccessPointCompoundInformation> compoundInformationMap = this.vertx.sharedData()
                .getLocalMap("shared.map.accesspointid.compoundinformation");
        // putIfAbsent keeps any entry already there, so repeated calls do not reset it.
        compoundInformationMap.putIfAbsent(accessPoint.getID(), new AccessPointCompoundInformation(accessPoint.getID()));
    }

    /**
     * The device that stands for an access point itself is never persisted: each access point
     * without a device of its own id gets one.
     */
    protected void addLocalAdapterDeviceIfNeeded() {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        final LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        for (final ShareableHMIPAccessPoint accessPoint : accessPointMap.values()) {
            // The check against the device map means a second run adds no duplicate device for the
            // same access point.
            if (!deviceMap.containsKey(accessPoint.getID())) {
                // Only the id is known; the other fields stay null and zero.
                final ShareableHMIPDevice device = new ShareableHMIPDevice(accessPoint.getID(), null, null, null, 0);
                // INCLUDED also keeps skipDevicePersisting from reporting this device as
                // skippable.
                device.setInclusionState(InclusionState.INCLUDED);
                accessPoint.addDevice(device);
                deviceMap.put(device.getID(), device);
            }
        }
    }

    /**
     * @return true for devices that are not (or no longer) included
     */
    protected boolean skipDevicePersisting(final PersistentDevice persistentDevice) {
        final InclusionState inclusionState = persistentDevice.getDevice().getInclusionState();
        // Every state other than these two is persisted.
        return inclusionState == InclusionState.UNKNOWN || inclusionState == InclusionState.TO_BE_EXCLUDED;
    }

    /**
     * Drops the current and pending values that the channel's configuration description does not
     * define; channels without description keep theirs.
     *
     * @return true if any was dropped
     */
    protected boolean removeUndefinedConfigurationParameter(final PersistentDevice persistentDevice) {
        boolean removed = false;
        // getPendingConfiguration pads pending to the channel count of current, so index i is
        // valid in both. The compound assignment below does not short-circuit, so both
        // configurations are cleaned even after an earlier removal.
        for (final PersistentDeviceConfiguration configuration : List.of(persistentDevice.getConfiguration(),
                persistentDevice.getPendingConfiguration())) {
            for (int i = 0; i < configuration.channels.size(); i++) {
                final IChannel channel = persistentDevice.getDevice().getChannel(i);
                if (channel != null && channel.getChannelDescription() != null) {
                    // Removing through keySet removes the entries from the map. For example, if
                    // the description defines only A and the map holds A and B, B is dropped and
                    // true is returned.
                    removed |= configuration.channels.get(i).keySet().removeIf(name -> channel.getConfigurationParameter(name) == null);
                }
            }
        }
        return removed;
    }

    /**
     * Drops the configurations of links whose partner is gone from the channel.
     *
     * @return true if any was dropped
     */
    protected boolean cleanupAndUpdateLinkConfigurationParameter(final PersistentDevice persistentDevice) {
        final boolean removed = persistentDevice.removeLinkConfigurationsWithoutPartner();
        // Runs whether or not anything was removed.
        persistentDevice.getDevice().updateLinkConfigPending();
        return removed;
    }

    /**
     * Sets each channel's operation mode from its CHANNEL_OPERATION_MODE value and publishes each
     * change on backend.notification.hmip.
     */
    protected void updateAndNotifyChannelOperationMode(final PersistentDevice persistentDevice) {
        final ShareableHMIPDevice device = persistentDevice.getDevice();
        // Only the current configuration sets the mode; pending values are not read.
        final List<Map<String, Object>> channels = persistentDevice.getConfiguration().channels;
        for (int i = 0; i < channels.size(); i++) {
            final IChannel channel = device.getChannel(i);
            final Object operationMode = channels.get(i).get("CHANNEL_OPERATION_MODE");
            // The notification is published only on a real change, so loading the same values
            // again announces nothing.
            if (channel != null && operationMode != null && !operationMode.toString().equals(channel.getOperationMode())) {
                channel.setOperationMode(operationMode.toString());
                this.vertx.eventBus().publish("backend.notification.hmip", new JsonObject().put("device.id", device.getID())
                        .put("channel.index", i).put("channel.operation.mode", operationMode.toString()));
            }
        }
    }

    /**
     * Sets the listener mode from the maintenance values: permanent with PERMANENT_FULL_RX, burst with
     * BURST_RX, else none.
     *
     * @param notify every caller passes false: the change is not announced
     */
    protected void updateListenerModeByParameter(final ShareableHMIPDevice device, final Map<String, Object> values,
            final boolean notify) {
        // PERMANENT_FULL_RX wins when both are set. A missing or non-Boolean value, such as the
        // string "true", counts as false.
        if (Boolean.TRUE.equals(values.get("PERMANENT_FULL_RX"))) {
            device.setListenerMode(ListenerMode.PERMANENT_LISTENER);
        } else if (Boolean.TRUE.equals(values.get("BURST_RX"))) {
            device.setListenerMode(ListenerMode.BURST_LISTENER);
        } else {
            device.setListenerMode(ListenerMode.NON_LISTENER);
        }
    }

    protected void saveDeviceConfiguration(final ShareableHMIPDevice device, final int channelIndex,
            final Map<String, Object> values, final boolean optimization) {
        // Also attaches the live device, so the device that saveDevice writes is the caller's
        // device.
        final PersistentDevice persistentDevice = loadLiveDevice(device);
        try {
            // getMap returns the stored channel map, so saveCurrent writes into the configuration
            // itself. An out-of-range index throws before anything changes. Because the pending
            // configuration is padded, any index valid for current is valid for pending too.
            saveCurrent(persistentDevice.getConfiguration().getConfigurationValues(channelIndex).getMap(),
                    persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex).getMap(), values, optimization);
            // Reached only when both channel lookups succeed; otherwise nothing is saved.
            saveDevice(persistentDevice);
        } catch (final InvalidChannelIndexException e) {
            this.logger.error("DEV {}: configuration not saved", device.getID(), e);
        }
    }

    protected void savePendingDeviceConfiguration(final ShareableHMIPDevice device, final int channelIndex,
            final Map<String, Object> values, final boolean optimization) {
        final PersistentDevice persistentDevice = loadLiveDevice(device);
        try {
            savePending(persistentDevice.getConfiguration().getConfigurationValues(channelIndex).getMap(),
                    persistentDevice.getPendingConfiguration().getConfigurationValues(channelIndex).getMap(), values, optimization);
            saveDevice(persistentDevice);
        } catch (final InvalidChannelIndexException e) {
            this.logger.error("DEV {}: pending configuration not saved", device.getID(), e);
        }
    }

    protected JsonObject handleGetDeviceConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex) {
        // The copy keeps the caller's changes out of the stored configuration. An unknown channel
        // yields an empty object and a warning.
        return copyOfChannel(loadSpecificDevice(device).getConfiguration(), channelIndex);
    }

    protected JsonObject handleGetDevicePendingConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex) {
        return copyOfChannel(loadSpecificDevice(device).getPendingConfiguration(), channelIndex);
    }

    protected void handleAddDeviceLinkCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner) {
        // Existing current and pending values of the link are kept; only missing entries are
        // created.
        deviceConfiguration.addLinkConfiguration(channelIndex, linkPartner);
        saveDevice(deviceConfiguration);
    }

    protected void handleAddDeviceLinkWithConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final Map<String, Object> values) {
        deviceConfiguration.addLinkConfiguration(channelIndex, linkPartner);
        // The lookup cannot be null after the line above. Values go straight into the current
        // configuration, and the pending one is left untouched.
        deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner).getConfigurationValues().putAll(values);
        saveDevice(deviceConfiguration);
    }

    protected void handleRemoveDeviceLinkCommand(final int channelIndex, final PersistentDevice deviceConfiguration,
            final String linkPartnerId, final int linkPartnerChannelIndex) {
        // Both current and pending are removed. An unknown link is a no-op, but the device is
        // still saved.
        deviceConfiguration.removeLinkConfiguration(channelIndex, linkPartnerId, linkPartnerChannelIndex);
        saveDevice(deviceConfiguration);
    }

    protected void handleSaveDeviceLinkConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final Map<String, Object> values) {
        // Without this, getLinkConfiguration or getPendingLinkConfiguration could return null.
        // Optimization is always on here.
        deviceConfiguration.addLinkConfiguration(channelIndex, linkPartner);
        saveCurrent(deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner).getConfigurationValues(),
                deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner).getConfigurationValues(), values, true);
        saveDevice(deviceConfiguration);
    }

    protected void handleSaveDeviceLinkPendingConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
            final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final Map<String, Object> values,
            final boolean optimization) {
        // Ensures that both link maps exist before savePending writes into them.
        deviceConfiguration.addLinkConfiguration(channelIndex, linkPartner);
        savePending(deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner).getConfigurationValues(),
                deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner).getConfigurationValues(), values,
                optimization);
        saveDevice(deviceConfiguration);
    }

    protected JsonObject handleGetDeviceLinkConfigurationCommand(final int channelIndex, final PersistentDevice deviceConfiguration,
            final LinkPartner linkPartner) {
        final PersistentDeviceLinkConfiguration linkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
        // Copying into a new HashMap keeps the reply from sharing the stored map. A missing link
        // gives an empty object.
        return linkConfiguration == null ? new JsonObject() : new JsonObject(new HashMap<>(linkConfiguration.getConfigurationValues()));
    }

    /**
     * The stored configuration with the live device put into it.
     */
    private PersistentDevice loadLiveDevice(final ShareableHMIPDevice device) {
        final PersistentDevice persistentDevice = loadSpecificDevice(device);
        // Swaps the stored device for the caller's live one before any change is made.
        persistentDevice.setDevice(device);
        return persistentDevice;
    }

    private JsonObject copyOfChannel(final PersistentDeviceConfiguration configuration, final int channelIndex) {
        try {
            // copy() is deep, so nested values are not shared with the stored map either.
            return configuration.getConfigurationValues(channelIndex).copy();
        } catch (final InvalidChannelIndexException e) {
            this.logger.warn("SYSTEM: {}", e.getMessage());
            return new JsonObject();
        }
    }

    private static void saveCurrent(final Map<String, Object> current, final Map<String, Object> pending,
            final Map<String, Object> values, final boolean optimization) {
        current.putAll(values);
        if (optimization) {
            // For example, with current {A:1}, pending {A:2, B:3} and values {A:5}, the result is
            // current {A:5} and pending {B:3}.
            pending.keySet().removeAll(values.keySet());
        }
    }

    private static void savePending(final Map<String, Object> current, final Map<String, Object> pending,
            final Map<String, Object> values, final boolean optimization) {
        values.forEach((name, value) -> {
            // A pending value equal to the current one is dropped. For example, with current {A:1}
            // and values {A:1, B:2}, pending loses A and gains B:2. Without optimization, both
            // values go into pending.
            if (optimization && Objects.equals(current.get(name), value)) {
                pending.remove(name);
            } else {
                pending.put(name, value);
            }
        });
    }
}
