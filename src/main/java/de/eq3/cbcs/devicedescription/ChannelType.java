package de.eq3.cbcs.devicedescription;

/**
 * Types of channels.
 */
public enum ChannelType {
    /**
     * The only channel type; adding one changes what an exhaustive switch must handle.
     */
    HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER
}
