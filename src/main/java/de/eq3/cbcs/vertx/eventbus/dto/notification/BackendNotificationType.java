/*
 * The two kinds of notification, written by name into notification.type.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * Notifications on backend.notification.hmip.
 */
public enum BackendNotificationType {
    ACCESS_POINT_CONNECTED,
    ACCESS_POINT_ERROR
}
