package de.eq3.cbcs.protocol.hmip.networkmanagement;

/**
 * How a device listens for radio frames: permanently (wired or full RX), on a burst, or not at
 * all, waking up on its own.
 */
public enum ListenerMode {
    /**
     * Stored by name in device files, so renaming a constant breaks reading them; NON_LISTENER is
     * a new device's default.
     */
    PERMANENT_LISTENER_WIRED,
    PERMANENT_LISTENER,
    BURST_LISTENER,
    NON_LISTENER
}
