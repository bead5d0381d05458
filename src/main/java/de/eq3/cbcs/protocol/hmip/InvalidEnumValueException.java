package de.eq3.cbcs.protocol.hmip;

/**
 * A protocol value lies outside the values that its field allows.
 */
public class InvalidEnumValueException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message only; it must name the offending value itself.
     */
    public InvalidEnumValueException(final String message) {
        super(message);
    }
}
