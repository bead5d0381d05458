package de.eq3.cbcs.server.local.base;

/**
 * The configuration entry Adapter.N of a local adapter is not usable.
 */
public class AdapterConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdapterConfigurationException(final String type, final int index) {
        this(type, index, null);
    }

    public AdapterConfigurationException(final String type, final int index, final Throwable cause) {
        // For example, type "X" and index 2 give "Adapter.2 of type X could not be initialized".
        super("Adapter." + index + " of type " + type + " could not be initialized", cause);
    }
}
