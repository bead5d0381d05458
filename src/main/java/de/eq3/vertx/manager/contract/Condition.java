package de.eq3.vertx.manager.contract;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The conditions of the process: names that are fulfilled once, and the actions waiting for them.
 */
public final class Condition {

    /**
     * Both collections are guarded by the FULFILLED lock. A name once fulfilled stays so for the
     * life of the process.
     */
    private static final Set<String> FULFILLED = new HashSet<>();

    private static final List<Waiting> WAITING = new ArrayList<>();

    private Condition() {
        // Hidden constructor for utility class
    }

    /**
     * Fulfils every name that an {@link EnsuresCondition} on the owner's methods gives, and runs the
     * actions whose names are now all fulfilled.
     */
    public static void fulfilled(final Object owner) {
        final List<Runnable> ready = new ArrayList<>();
        synchronized (FULFILLED) {
            // getMethods sees only public methods, inherited ones included, so an EnsuresCondition
            // on a non-public method is never counted.
            for (final Method method : owner.getClass().getMethods()) {
                final EnsuresCondition ensures = method.getAnnotation(EnsuresCondition.class);
                if (ensures != null) {
                    FULFILLED.addAll(Arrays.asList(ensures.value()));
                }
            }
            // ready.add always returns true, so it only collects the action while its entry is
            // removed.
            WAITING.removeIf(waiting -> FULFILLED.containsAll(waiting.names) && ready.add(waiting.action));
        }
        // Actions run after the lock is released, on the caller's thread, so a slow action does
        // not hold up other threads.
        ready.forEach(Runnable::run);
    }

    /**
     * Runs the action once all the names are fulfilled, at once when they already are.
     */
    public static void whenFulfilled(final String[] names, final Runnable action) {
        // The check and the add share the lock with fulfilled, so no fulfilment can slip in
        // between. With no names the action runs at once.
        synchronized (FULFILLED) {
            if (!FULFILLED.containsAll(Arrays.asList(names))) {
                WAITING.add(new Waiting(Arrays.asList(names), action));
                return;
            }
        }
        action.run();
    }

    private record Waiting(List<String> names, Runnable action) {
    }
}
