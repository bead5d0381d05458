package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Errors of a local access point adapter.
 */
public enum AccessPointErrorType {
    /**
     * Failures of starting a local adapter; the last two concern opening its port.
     */
    LOCAL_ADAPTER_INITIALIZATION_ERROR,
    LOCAL_ADAPTER_NO_SUCH_PORT,
    LOCAL_ADAPTER_PORT_IN_USE
}
