package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

/**
 * Asks for a check of the connection of an access point that has been idle too long.
 */
public record RFDAccessPointCheckConnectionEvent(String sgtin, String protocolVersion, String primaryAccessPointId) {
}
