package de.eq3.vertx.manager.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The names of the conditions that must be fulfilled before the verticle is deployed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WaitForCondition {

    /**
     * Each name must equal a name given by EnsuresCondition, whole string and case included.
     */
    String[] value();
}
