package de.eq3.throttling.interfacedefinition.outputs.throttler.internal.v1;

/**
 * Asks the throttler to take a token from the bucket of an IP address.
 */
public record IPBasedTokenConsumeEvent(String bucket, String ip) {
}
