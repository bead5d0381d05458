package de.eq3.cbcs.devicedescription;

/**
 * The role of a channel in links.
 */
public enum LinkRole {
    /**
     * The only link role; each channel type description holds one.
     */
    SENDER
}
