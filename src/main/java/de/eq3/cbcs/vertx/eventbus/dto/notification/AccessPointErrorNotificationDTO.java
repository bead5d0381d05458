/*
 * A notification about an access point error, as JSON that carries the base notification's keys
 * plus error.type with the given error type.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification about an error of an access point.
 */
public class AccessPointErrorNotificationDTO extends AccessPointNotificationDTO {

    private final String errorType;

    public AccessPointErrorNotificationDTO(final String accessPointId, final String errorType, final String callerId,
            final int transactionId, final BackendNotificationType type) {
        super(accessPointId, callerId, transactionId, type);
        this.errorType = errorType;
    }

    @Override
    public JsonObject toJson() {
        // The error type goes next to the four keys of the base notification; a null error type is
        // put as a JSON null.
        return super.toJson().put("error.type", this.errorType);
    }
}
