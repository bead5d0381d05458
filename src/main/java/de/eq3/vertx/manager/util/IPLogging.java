package de.eq3.vertx.manager.util;

/**
 * Name of the logger for external IP addresses, so they can be logged apart from the rest.
 */
public final class IPLogging {

    /**
     * Never instantiated; the class serves only as the logger name.
     */
    private IPLogging() {
        // Used only as a logger name
    }
}
