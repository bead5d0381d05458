package de.eq3.cbcs.devicedescription;

import java.util.Map;

/**
 * The configuration parameters that a channel type defines, by name.
 */
public class ConfigurationDescription {

    private final Map<String, ParameterDescription> parameters;

    public ConfigurationDescription(final Map<String, ParameterDescription> parameters) {
        this.parameters = parameters;
    }

    /**
     * @return the description of the parameter, or null when the channel type does not define it
     */
    public ParameterDescription getParameter(final String name) {
        return this.parameters.get(name);
    }

    public Map<String, ParameterDescription> getParameters() {
        // Returns the map passed in, not a copy, so changes through it show in getParameter.
        return this.parameters;
    }
}
