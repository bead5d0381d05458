package de.eq3.cbcs.server.core.persistence;

/**
 * Thrown when a configuration is asked for a channel that the device does not have.
 */
public class InvalidChannelIndexException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidChannelIndexException(final int channelIndex) {
        // For channel 5 the message reads "Invalid channel index 5".
        super("Invalid channel index " + channelIndex);
    }
}
