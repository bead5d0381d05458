package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone.IBackboneSubsysemHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local radio module on a communication device. Every frame, in both directions, is
 * <pre>
 * length (1 byte: command and payload) | command (1 byte) | payload
 * </pre>
 * To the module: 0x01 get SGTIN (payload: index), 0x02 set address (3 bytes), 0x03 set network key
 * (16 bytes), 0x04 set backbone key (16 bytes), 0x05 set duty cycle (1 byte: 1 inactive, 0 active),
 * 0x06 route state (destination address, 3 bytes, and state). From the module: 0x80 acknowledge
 * (payload: the command acknowledged), 0x81 identify (the SGTIN, 12 bytes), 0x82 route check
 * (destination address), 0x83 RSSI report (device address and RSSI in dBm, signed).
 * Received frames are handled on the Vert.x context that created the adapter.
 */
public class ShareableHomeMaticIPTRXCommAdapter implements ICommunicationAdapter {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableHomeMaticIPTRXCommAdapter.class);

    private static final int GET_SGTIN = 0x01;
    private static final int SET_ADDRESS = 0x02;
    private static final int SET_NETWORK_KEY = 0x03;
    private static final int SET_BACKBONE_KEY = 0x04;
    private static final int SET_DUTY_CYCLE = 0x05;
    private static final int ROUTE_STATE = 0x06;
    private static final int ACKNOWLEDGE = 0x80;
    private static final int IDENTIFY = 0x81;
    private static final int ROUTE_CHECK = 0x82;
    private static final int RSSI_REPORT = 0x83;

    private final ICommDevice commDevice;

    private final Context context;

    /**
     * Copy-on-write lists let listeners be added or cleared while a frame is being dispatched,
     * without a ConcurrentModificationException.
     */
    private final List<HMIPTRXInitialResponseListener<?>> responseListeners = new CopyOnWriteArrayList<>();

    private final List<HMIPTRXInitialResponseListener<?>> identifyReceivedListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the bytes of an unfinished frame between reads. It is touched only on the context,
     * through receive.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private volatile IBackboneSubsysemHandler routeToDestinationListener;

    private volatile String accessPointId;

    public ShareableHomeMaticIPTRXCommAdapter(final ICommDevice commDevice, final Vertx vertx) {
        this.commDevice = commDevice;
        // The context is captured here, so every frame is handled on it in arrival order, whatever
        // thread the comm device calls back on.
        this.context = vertx.getOrCreateContext();
        commDevice.setReceiveListener(data -> this.context.runOnContext(nothing -> receive(data)));
    }

    public void addResponseListener(final HMIPTRXInitialResponseListener<?> listener) {
        this.responseListeners.add(listener);
    }

    public void addIdentifyReceivedListener(final HMIPTRXInitialResponseListener<?> listener) {
        this.identifyReceivedListeners.add(listener);
    }

    public void setRouteToDestinationListener(final IBackboneSubsysemHandler listener) {
        this.routeToDestinationListener = listener;
    }

    /**
     * Removes the listeners of the initialization, so that a new one can run it again.
     */
    public void unregisterListenerForReinitialization() {
        // Clears every listener of both lists. The route listener and the access point id are
        // kept.
        this.responseListeners.clear();
        this.identifyReceivedListeners.clear();
    }

    /**
     * Asks the module for its SGTIN, which it answers with an identify frame.
     */
    public void getSGTIN(final int index) throws CommDeviceException {
        send(GET_SGTIN, new byte[] {(byte) index});
    }

    public void setAddress(final int address) throws CommDeviceException {
        // Only the low three bytes are sent. For example, 0x01234567 goes out as 23 45 67.
        send(SET_ADDRESS, ByteArrayUtils.getBytes(address, 3));
    }

    public void setNetworkKey(final byte[] networkKey) throws CommDeviceException {
        send(SET_NETWORK_KEY, networkKey);
    }

    public void setBackboneKey(final byte[] backboneKey) throws CommDeviceException {
        send(SET_BACKBONE_KEY, backboneKey);
    }

    public void setDutyCycleInactive(final boolean dutyCycleInactive) throws CommDeviceException {
        send(SET_DUTY_CYCLE, new byte[] {(byte) (dutyCycleInactive ? 1 : 0)});
    }

    public void close() {
        this.commDevice.close();
    }

    private void send(final int command, final byte[] payload) throws CommDeviceException {
        // The length byte counts command and payload. For example, a 16-byte key gives 11 03
        // followed by the key, 18 bytes in all. The payload must stay at or below 254 bytes to fit
        // one length byte.
        final byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) (payload.length + 1);
        frame[1] = (byte) command;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        this.commDevice.send(frame);
    }

    private void receive(final byte[] data) {
        this.received.writeBytes(data);
        byte[] buffer = this.received.toByteArray();
        // A frame is complete once the buffer holds more bytes than its length byte: length + 1
        // bytes in all. For example, 02 80 03 is a whole acknowledge of command 0x03, while 02 80
        // alone waits for the next read.
        while (buffer.length > 0 && buffer.length > (buffer[0] & 0xFF)) {
            final int length = buffer[0] & 0xFF;
            // A zero length byte is dropped as an empty one-byte frame.
            if (length > 0) {
                handleFrame(buffer[1] & 0xFF, Arrays.copyOfRange(buffer, 2, length + 1));
            }
            buffer = Arrays.copyOfRange(buffer, length + 1, buffer.length);
        }
        // Only the leftover of an unfinished frame is kept for the next read.
        this.received.reset();
        this.received.writeBytes(buffer);
    }

    private void handleFrame(final int command, final byte[] payload) {
        try {
            switch (command) {
            case ACKNOWLEDGE:
                // Every response listener gets every acknowledgement. The payload's first byte is
                // the acknowledged command.
                this.responseListeners.forEach(listener -> listener.responseReceived(payload[0] & 0xFF));
                break;
            case IDENTIFY:
                // The id is stored before the listeners run, so later route and RSSI frames carry
                // it. Twelve bytes give a 24-character hex id.
                this.accessPointId = ByteArrayUtils.getHexString(payload);
                this.identifyReceivedListeners.forEach(listener -> listener.identifyReceived(this.accessPointId));
                break;
            case ROUTE_CHECK:
                // The reply echoes the 3-byte destination and puts the state in the fourth byte.
                // copyOf pads a shorter payload with zeros.
                final byte[] state = Arrays.copyOf(payload, 4);
                state[3] = (byte) this.routeToDestinationListener.checkRouteToDestination(this.accessPointId, payload);
                send(ROUTE_STATE, state);
                break;
            case RSSI_REPORT:
                // payload[3] is a signed byte. For example, 0xC4 is -60 dBm.
                this.routeToDestinationListener.handleRssiEvent(this.accessPointId, Arrays.copyOf(payload, 3), payload[3]);
                break;
            default:
                logger.warn("AP {}: unknown frame 0x{} from the module", this.accessPointId, Integer.toHexString(command));
            }
        } catch (final CommDeviceException | RuntimeException e) {
            logger.error("AP {}: frame 0x{} from the module could not be handled", this.accessPointId, Integer.toHexString(command), e);
        }
    }
}
