package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Values of the link configuration parameters *_PROFILE_ACTION_TYPE.
 */
public enum LinkProfileActionType {
    /**
     * Only these two action types are known to this enum.
     */
    PROFILE_ACTION_TYPE_JUMP,
    PROFILE_ACTION_TYPE_TOGGLE_DRIVE_LAST_DIR
}
