package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Initializes a local adapter once its module has sent its SGTIN, the id of its access point: it
 * sends the address, the network key and the backbone key (each when given) and the duty-cycle
 * setting, one after the other on each acknowledgement. Then it registers the adapter under the
 * SGTIN, makes sure the access point and its route manager exist and notifies its observer with the
 * SGTIN.
 * <p>
 * With the exchange enabled, an adapter with an unknown SGTIN takes over from the one access point
 * that is known: its devices move to the new access point, and the old one's files are deleted.
 */
public class HMIPTRXInitialResponseListener<T extends ShareableHomeMaticIPTRXCommAdapter> extends Observable {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXInitialResponseListener.class);

    private final T adapter;
    private final Vertx vertx;
    private final int address;
    private final byte[] networkKey;
    private final byte[] backboneKey;
    private final boolean dutyCycleInactive;
    private final long defaultFirstConnectTimestamp;
    private final boolean accessPointExchangeEnabled;

    private String sgtin;

    /**
     * The next step of the initialization: address, network key, backbone key, duty cycle, done.
     */
    private int step;

    public HMIPTRXInitialResponseListener(final T adapter, final Vertx vertx, final int address, final byte[] networkKey,
            final byte[] backboneKey, final boolean dutyCycleInactive, final long defaultFirstConnectTimestamp,
            final Observer observer, final boolean accessPointExchangeEnabled) {
        this.adapter = adapter;
        this.vertx = vertx;
        this.address = address;
        this.networkKey = networkKey;
        this.backboneKey = backboneKey;
        this.dutyCycleInactive = dutyCycleInactive;
        this.defaultFirstConnectTimestamp = defaultFirstConnectTimestamp;
        this.accessPointExchangeEnabled = accessPointExchangeEnabled;
        // The observer is added here, before any identify, so it cannot miss the notification from
        // initialized.
        addObserver(observer);
    }

    /**
     * A new identify restarts from the address even in the middle of a run, so a module that
     * identifies again is configured completely again.
     */
    public void identifyReceived(final String sgtin) {
        logger.info("AP {}: identified, initializing adapter", sgtin);
        this.sgtin = sgtin;
        this.step = 0;
        nextStep();
    }

    public void responseReceived(final int acknowledgedCommand) {
        // Acknowledgements before the first identify are ignored. Which command is acknowledged is
        // not checked: each acknowledgement advances one step. Step 4 waits for the duty-cycle
        // acknowledgement. At 5 the run is done, so initialized runs once per identify.
        if (this.sgtin != null && this.step <= 4) {
            nextStep();
        }
    }

    private void nextStep() {
        try {
            while (this.step < 4) {
                // The step advances before the command is sent, so the next acknowledgement
                // continues after it. A null key breaks out of the switch, and the loop goes
                // straight on to the next step.
                switch (this.step++) {
                case 0:
                    this.adapter.setAddress(this.address);
                    return;
                case 1:
                    if (this.networkKey != null) {
                        this.adapter.setNetworkKey(this.networkKey);
                        return;
                    }
                    break;
                case 2:
                    if (this.backboneKey != null) {
                        this.adapter.setBackboneKey(this.backboneKey);
                        return;
                    }
                    break;
                // Reached only with step 3; it leaves step at 4.
                default:
                    this.adapter.setDutyCycleInactive(this.dutyCycleInactive);
                    return;
                }
            }
            // Reached only on the acknowledgement after the duty cycle, moving step from 4 to 5.
            // For example, with both keys null the run is address (0), duty cycle (3), then done
            // on the second acknowledgement.
            this.step++;
            initialized();
        } catch (final CommDeviceException e) {
            // After a failed send the step has already advanced. Only a new identify starts again
            // from the address.
            logger.error("AP {}: adapter could not be initialized", this.sgtin, e);
        }
    }

    private void initialized() {
        // The adapter is registered under the SGTIN before observers are notified, so they can
        // look it up by that id.
        final LocalMap<String, ICommunicationAdapter> adapters = this.vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        adapters.put(this.sgtin, this.adapter);

        final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        // A known SGTIN keeps its access point, devices and first-connect timestamp. Only an
        // unknown one is created and persisted.
        if (!accessPoints.containsKey(this.sgtin)) {
            final ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(this.sgtin, this.defaultFirstConnectTimestamp);
            // Exchange happens only when exactly one access point is known. With none or several,
            // the new one is just added beside them.
            if (this.accessPointExchangeEnabled && accessPoints.size() == 1) {
                // This must come before the put. Afterwards the map holds two access points, and
                // iterator().next() could return the new one.
                exchange(accessPoints.values().iterator().next(), accessPoint, accessPoints);
            }
            accessPoints.put(this.sgtin, accessPoint);
            persist(new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, this.sgtin).toJson());
        }

        final LocalMap<String, ShareableRouteManager> routeManagers = this.vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints.route.management");
        // putIfAbsent keeps the existing route manager when a known access point reconnects.
        routeManagers.putIfAbsent(this.sgtin, new ShareableRouteManager());

        // Observable notifies only after setChanged. The observer receives the SGTIN as its
        // argument.
        setChanged();
        notifyObservers(this.sgtin);
    }

    private void exchange(final ShareableHMIPAccessPoint oldAccessPoint, final ShareableHMIPAccessPoint newAccessPoint,
            final LocalMap<String, ShareableHMIPAccessPoint> accessPoints) {
        logger.info("SYSTEM: Exchanging adapter from {} to {}", oldAccessPoint.getID(), newAccessPoint.getID());
        final LocalMap<String, ShareableHMIPDevice> devices = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        for (final ShareableHMIPDevice device : oldAccessPoint.getDevices()) {
            // The device whose id equals the old access point's id stands for the access point
            // itself. It is not moved, and it is removed once the deletion is answered.
            if (!device.getID().equals(oldAccessPoint.getID())) {
                newAccessPoint.addDevice(device);
                // Each save is sent without waiting for a reply.
                persist(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
            }
        }
        // The worker handles its commands in order and, saving a device, puts the access point that the device's
        // file still names back into the map: the old access point and the device that stands for it go only once
        // the deletion is answered.
        this.vertx.eventBus().request("persistence.hmip", new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, oldAccessPoint.getID()).toJson(), reply -> {
                    // This runs on any reply, failure or timeout included, because the result is
                    // not checked.
                    accessPoints.remove(oldAccessPoint.getID());
                    devices.remove(oldAccessPoint.getID());
                });
    }

    private void persist(final JsonObject command) {
        // send asks for no reply, so the outcome of the write is not seen here.
        this.vertx.eventBus().send("persistence.hmip", command);
    }
}
