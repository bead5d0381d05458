package de.eq3.cbcs.util.core;

/**
 * Thrown when a parameter such as a key or an address has the wrong number of bytes.
 */
public class InvalidParameterLengthException extends Exception {

    /**
     * Exception is Serializable, so it declares a fixed stream id.
     */
    private static final long serialVersionUID = 1L;

    public InvalidParameterLengthException(final String message) {
        super(message);
    }
}
