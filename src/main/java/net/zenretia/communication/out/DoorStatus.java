/*
 * Two-state door status given to listeners; opening is reported as opened.
 */
package net.zenretia.communication.out;

public enum DoorStatus {

    DOOR_STATUS_OPENED,

    DOOR_STATUS_CLOSED;
}
