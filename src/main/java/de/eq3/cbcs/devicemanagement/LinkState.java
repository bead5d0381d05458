package de.eq3.cbcs.devicemanagement;

/**
 * The state of a link: established, or a step still to be done on the device.
 */
public enum LinkState {
    /**
     * Stored by name in device files; every state but ESTABLISHED makes the device's links
     * pending.
     */
    ESTABLISHED,
    TO_BE_ADDED,
    TO_BE_ADDED_AND_CONFIGURED,
    TO_BE_CONFIGURED,
    TO_BE_REMOVED
}
