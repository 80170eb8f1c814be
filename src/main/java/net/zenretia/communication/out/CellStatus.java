/*
 * Holder for one cell's door state as the façade reports it; the status is null until set.
 */
package net.zenretia.communication.out;

/**
 * 格子状态，由CabinetTransaction.getCellStatusList返回。
 */
public class CellStatus {

    private DoorStatus doorStatus;

    public DoorStatus getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(DoorStatus doorStatus) {
        this.doorStatus = doorStatus;
    }
}
