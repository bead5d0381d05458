package de.eq3.cbcs.util;

import de.eq3.lib.util.Eq3Logger;

/**
 * Creates the loggers of the verticles.
 */
public final class EQ3LoggerFactory {

    private EQ3LoggerFactory() {
        // Hidden constructor for utility class
    }

    public static IEQ3Logger getLogger(final Class<?> clazz) {
        // A new logger is made on every call; the callers keep theirs in a static field.
        return new Eq3Logger(clazz);
    }
}
