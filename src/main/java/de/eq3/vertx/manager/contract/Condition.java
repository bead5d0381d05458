package de.eq3.vertx.manager.contract;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The conditions of the process: names that are fulfilled once.
 */
public final class Condition {

    private static final Set<String> FULFILLED = new HashSet<>();

    private Condition() {
        // Hidden constructor for utility class
    }

    /**
     * Fulfils every name that an {@link EnsuresCondition} on the owner's methods gives.
     */
    public static void fulfilled(final Object owner) {
        synchronized (FULFILLED) {
            for (final Method method : owner.getClass().getMethods()) {
                final EnsuresCondition ensures = method.getAnnotation(EnsuresCondition.class);
                if (ensures != null) {
                    FULFILLED.addAll(Arrays.asList(ensures.value()));
                }
            }
        }
    }
}
