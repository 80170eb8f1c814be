/*
 * Possible door cell states, including transitional ones.
 */
package unnamed;

public enum DoorStatus {

    DOOR_STATUS_NONE,
    DOOR_STATUS_OPENED,
    DOOR_STATUS_CLOSED,
    DOOR_STATUS_OPENING,
    DOOR_STATUS_CLOSING,
    DOOR_STATUS_EXECUTING,
    
}
