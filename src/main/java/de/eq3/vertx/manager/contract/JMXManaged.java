package de.eq3.vertx.manager.contract;

/**
 * Marks a verticle as one to be managed over JMX.
 */
public @interface JMXManaged {
}
