package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a parameter value cannot be converted to the type its description gives.
 */
public class ConversionException extends Exception {

    /**
     * Declares no constructors, so it carries neither message nor cause.
     */
    private static final long serialVersionUID = 1L;
}
