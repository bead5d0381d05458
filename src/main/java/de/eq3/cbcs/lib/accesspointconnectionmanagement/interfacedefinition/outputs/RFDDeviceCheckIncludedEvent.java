package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

/**
 * Asks whether the device of an access point is included; a successful answer means it is.
 */
public record RFDDeviceCheckIncludedEvent(String accessPointId) {
}
