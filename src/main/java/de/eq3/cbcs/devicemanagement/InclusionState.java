package de.eq3.cbcs.devicemanagement;

/**
 * The inclusion state of a device in the system.
 */
public enum InclusionState {
    /**
     * Stored by name in device files, so renaming a constant breaks reading them; UNKNOWN is a new
     * device's default.
     */
    UNKNOWN,
    INCLUDED,
    TO_BE_EXCLUDED
}
