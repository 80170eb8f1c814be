/*
 * Requests up to six actions for a single cell (door, light, disinfect light, background light,
 * heating and freezing), each held as a DoorAction; any field left unset stays null. A
 * SerialPortRequestData carries it through setSingleCellCommand.
 */
package net.zenretia.communication.serialport.model;

import unnamed.DoorAction;

public class SingleCellCommand {

    private DoorAction openDoor;

    private DoorAction openLight;

    private DoorAction openDisinfectLight;

    private DoorAction openBackgroundLight;

    private DoorAction openHeating;

    /**
     * Freezing has no counterpart in CommandResult, which records outcomes for the other five
     * controls only.
     */
    private DoorAction openFreezing;

    public DoorAction getOpenDoor() {
        return openDoor;
    }

    public void setOpenDoor(DoorAction openDoor) {
        this.openDoor = openDoor;
    }

    public DoorAction getOpenLight() {
        return openLight;
    }

    public void setOpenLight(DoorAction openLight) {
        this.openLight = openLight;
    }

    public DoorAction getOpenDisinfectLight() {
        return openDisinfectLight;
    }

    public void setOpenDisinfectLight(DoorAction openDisinfectLight) {
        this.openDisinfectLight = openDisinfectLight;
    }

    public DoorAction getOpenBackgroundLight() {
        return openBackgroundLight;
    }

    public void setOpenBackgroundLight(DoorAction openBackgroundLight) {
        this.openBackgroundLight = openBackgroundLight;
    }

    public DoorAction getOpenHeating() {
        return openHeating;
    }

    public void setOpenHeating(DoorAction openHeating) {
        this.openHeating = openHeating;
    }

    public DoorAction getOpenFreezing() {
        return openFreezing;
    }

    public void setOpenFreezing(DoorAction openFreezing) {
        this.openFreezing = openFreezing;
    }
}
