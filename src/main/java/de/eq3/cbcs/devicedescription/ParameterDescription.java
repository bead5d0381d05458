/*
 * Holds one parameter's default value as a plain Object, set at construction, so callers must know
 * its runtime type themselves.
 */
package de.eq3.cbcs.devicedescription;

/**
 * The description of one configuration parameter.
 */
public class ParameterDescription {

    private final Object defaultValue;

    public ParameterDescription(final Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }
}
