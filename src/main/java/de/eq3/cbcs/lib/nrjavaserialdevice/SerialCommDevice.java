/*
 * Opens a named serial port through nrjavaserial and serves it as an ICommDevice. send writes and
 * flushes on the caller's thread, while the library's data-available callback reads each arriving
 * chunk and passes it to the current receive listener. All five checked opening failures become
 * one CommDeviceException that names the port. The listener starts as a no-op, so chunks that
 * arrive before setReceiveListener are dropped.
 */
package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;
import java.util.function.Consumer;

/**
 * A serial port, opened with nrjavaserial at 115200 baud, 8 data bits, 1 stop bit, no parity.
 */
public class SerialCommDevice implements ICommDevice {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

    private final String port;

    private final SerialPort serialPort;

    private final InputStream inputStream;

    private final OutputStream outputStream;

    private volatile Consumer<byte[]> receiveListener = data -> { };

    public SerialCommDevice(final String port) throws CommDeviceException {
        this.port = port;
        try {
            // Waits up to 2000 ms for another owner to release the port, and records this class
            // name as the owner.
            this.serialPort = CommPortIdentifier.getPortIdentifier(port).open(SerialCommDevice.class.getName(), 2000);
            this.serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            this.inputStream = this.serialPort.getInputStream();
            this.outputStream = this.serialPort.getOutputStream();
            this.serialPort.addEventListener(event -> {
                if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    receive();
                }
            });
            // Without this the listener registered above gets no DATA_AVAILABLE events.
            this.serialPort.notifyOnDataAvailable(true);
        } catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException
                | TooManyListenersException e) {
            throw new CommDeviceException("SYSTEM: port " + port + " could not be opened", e);
        }
    }

    private void receive() {
        try {
            // The buffer is sized to the bytes already buffered, but is at least one byte, so a
            // zero available count still reads. For example, 37 available bytes give a 37-byte
            // buffer.
            final byte[] buffer = new byte[Math.max(1, this.inputStream.available())];
            final int length = this.inputStream.read(buffer);
            if (length > 0) {
                // The copy trims to the bytes actually read: a 37-byte buffer filled with 20 bytes
                // hands the listener exactly 20.
                this.receiveListener.accept(Arrays.copyOf(buffer, length));
            }
        } catch (final IOException e) {
            // This runs inside the library callback, where there is no caller to throw to, so the
            // error is logged and the chunk is lost.
            logger.error("SYSTEM: reading port {} failed", this.port, e);
        }
    }

    @Override
    public void send(final byte[] data) throws CommDeviceException {
        try {
            this.outputStream.write(data);
            this.outputStream.flush();
        } catch (final IOException e) {
            throw new CommDeviceException("SYSTEM: writing port " + this.port + " failed", e);
        }
    }

    @Override
    public void setReceiveListener(final Consumer<byte[]> listener) {
        this.receiveListener = listener;
    }

    @Override
    public void close() {
        // The listener is removed first, so that receive is not called for the port being closed.
        this.serialPort.removeEventListener();
        this.serialPort.close();
    }
}
