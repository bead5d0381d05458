package de.eq3.cbcs.util.core;

/**
 * Thrown by a verticle's start to stop its deployment.
 */
public class FatalDeploymentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This is unchecked, so start can throw it without a throws clause, and Vert.x then fails the
     * deployment.
     */
    public FatalDeploymentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
