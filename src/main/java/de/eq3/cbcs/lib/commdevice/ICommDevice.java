package de.eq3.cbcs.lib.commdevice;

import java.util.function.Consumer;

/**
 * A byte channel to a device, such as a serial port: bytes are sent to it, and the bytes it sends
 * are handed to one listener in the chunks they arrive in.
 */
public interface ICommDevice {

    void send(byte[] data) throws CommDeviceException;

    /**
     * One listener only: setting another replaces the previous one.
     */
    void setReceiveListener(Consumer<byte[]> listener);

    void close();
}
