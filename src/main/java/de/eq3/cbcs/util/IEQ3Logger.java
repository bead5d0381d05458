package de.eq3.cbcs.util;

/**
 * Logger used by the verticles; a Throwable given as last argument is logged with its stack trace.
 */
public interface IEQ3Logger {

    /**
     * The {} placeholders in format are filled from the arguments in order, as the callers'
     * messages show.
     */
    void trace(String format, Object... arguments);

    void debug(String format, Object... arguments);

    void info(String format, Object... arguments);

    void warn(String format, Object... arguments);

    void error(String format, Object... arguments);

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();
}
