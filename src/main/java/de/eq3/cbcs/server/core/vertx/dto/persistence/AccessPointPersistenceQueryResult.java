package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * Whether an access point is persisted: with its own file (primary), as a device of another
 * access point (secondary), or not at all.
 */
public enum AccessPointPersistenceQueryResult {
    /**
     * The constant names stand for the three states described above.
     */
    IN_PERSISTENCE_PRIMARY,
    IN_PERSISTENCE_SECONDARY,
    NOT_IN_PERSISTENCE
}
