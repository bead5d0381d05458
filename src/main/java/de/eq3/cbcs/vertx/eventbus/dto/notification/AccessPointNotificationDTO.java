/*
 * Builds the JSON of a notification about an access point from four fixed values. The keys are
 * accesspoint.id, caller.id, transaction.id and notification.type, where the type is written by
 * its enum name.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification about an access point on backend.notification.hmip.
 */
public class AccessPointNotificationDTO {

    private final String accessPointId;

    private final String callerId;

    private final int transactionId;

    private final BackendNotificationType type;

    public AccessPointNotificationDTO(final String accessPointId, final String callerId, final int transactionId,
            final BackendNotificationType type) {
        this.accessPointId = accessPointId;
        this.callerId = callerId;
        this.transactionId = transactionId;
        this.type = type;
    }

    public JsonObject toJson() {
        // type.name() throws a NullPointerException when the notification was built without a
        // type; the other values may be null and then appear as JSON nulls.
        return new JsonObject().put("accesspoint.id", this.accessPointId).put("caller.id", this.callerId)
                .put("transaction.id", this.transactionId).put("notification.type", this.type.name());
    }
}
