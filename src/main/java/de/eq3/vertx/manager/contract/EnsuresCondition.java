package de.eq3.vertx.manager.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The names of the conditions that the owner fulfils, by {@link Condition#fulfilled(Object)}, once
 * the method has done its work.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnsuresCondition {

    /**
     * Condition reads it only through getMethods, so it counts only on public methods.
     */
    String[] value();
}
