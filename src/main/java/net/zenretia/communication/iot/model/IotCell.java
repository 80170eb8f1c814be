/*
 * Mutable bean for one cell inside a device message. Field names are capitalized to match the JSON
 * keys exactly. Every int defaults to 0, which under the switch convention in the class comment
 * means no action. A newly built cell therefore changes nothing until a switch is set to 1 or 2.
 */
package net.zenretia.communication.iot.model;

/**
 * 消息中的一个格子，字段名即JSON名。开关类的值：1 开，2 关，0 不操作。
 */
public class IotCell {
    /**
     * Number of the cell this entry addresses; it stays 0 when the key is absent.
     */
    private int CellId;
    private int FrontDoor;
    private int BackDoor;
    private int FrontLight;
    private int FloodLight;
    private int BackLight;
    private int Sterilamp;
    private int Freeze;
    private int Warm;
    private int Infrared;
    /**
     * Reported state of the cell; this class gives it a getter but no setter.
     */
    private int CellStatus;

    public int getCellId() {
        return CellId;
    }

    public void setCellId(int cellId) {
        CellId = cellId;
    }

    public int getFrontDoor() {
        return FrontDoor;
    }

    public void setFrontDoor(int frontDoor) {
        FrontDoor = frontDoor;
    }

    public int getBackDoor() {
        return BackDoor;
    }

    public int getFrontLight() {
        return FrontLight;
    }

    public int getFloodLight() {
        return FloodLight;
    }

    public void setFloodLight(int floodLight) {
        FloodLight = floodLight;
    }

    public int getBackLight() {
        return BackLight;
    }

    public void setBackLight(int backLight) {
        BackLight = backLight;
    }

    public int getSterilamp() {
        return Sterilamp;
    }

    public void setSterilamp(int sterilamp) {
        Sterilamp = sterilamp;
    }

    public int getFreeze() {
        return Freeze;
    }

    public void setFreeze(int freeze) {
        Freeze = freeze;
    }

    public int getWarm() {
        return Warm;
    }

    public void setWarm(int warm) {
        Warm = warm;
    }

    public int getInfrared() {
        return Infrared;
    }

    public void setInfrared(int infrared) {
        Infrared = infrared;
    }

    public int getCellStatus() {
        return CellStatus;
    }
}
