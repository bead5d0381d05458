/*
 * Forwards each logging call and each level query to an slf4j Logger named after the class given
 * to the constructor. Every format string therefore uses slf4j's {} placeholders. Under slf4j's
 * rule, a Throwable passed as the last argument is logged as the exception with its stack trace.
 */
package de.eq3.lib.util;

import de.eq3.cbcs.util.IEQ3Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one logger implementation, handing every call on to slf4j.
 */
public class Eq3Logger implements IEQ3Logger {

    private final Logger logger;

    public Eq3Logger(final Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    @Override
    public void trace(final String format, final Object... arguments) {
        this.logger.trace(format, arguments);
    }

    @Override
    public void debug(final String format, final Object... arguments) {
        this.logger.debug(format, arguments);
    }

    @Override
    public void info(final String format, final Object... arguments) {
        this.logger.info(format, arguments);
    }

    @Override
    public void warn(final String format, final Object... arguments) {
        this.logger.warn(format, arguments);
    }

    @Override
    public void error(final String format, final Object... arguments) {
        this.logger.error(format, arguments);
    }

    /**
     * These level checks report what the slf4j binding's configuration allows, so callers can skip
     * building costly arguments for levels that are off.
     */
    @Override
    public boolean isTraceEnabled() {
        return this.logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return this.logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return this.logger.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return this.logger.isErrorEnabled();
    }
}
