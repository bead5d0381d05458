package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Values of the configuration parameter CURRENTDETECTION_BEHAVIOR.
 */
public enum CurrentDetectionBehavior {
    /**
     * The only value of CURRENTDETECTION_BEHAVIOR this enum knows.
     */
    CURRENTDETECTION_ACTIVE
}
