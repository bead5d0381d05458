package de.eq3.cbcs.lib.commdevice;

/**
 * A device cannot be opened or written; a port error carries the cause that the port library gave.
 */
public class CommDeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the port library's exception as the cause, so it reaches the log.
     */
    public CommDeviceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
