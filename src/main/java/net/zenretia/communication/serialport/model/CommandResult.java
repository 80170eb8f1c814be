/*
 * Holds one outcome per kind of cell control (door, light, disinfect light, back light and
 * heating), each as a ResultStatus that is stored through the setters and read back through the
 * getters.
 */
package net.zenretia.communication.serialport.model;

import unnamed.ResultStatus;

public class CommandResult {

    /**
     * None of the five fields has a default, so a reader must handle null for any control that no
     * code set.
     */
    private ResultStatus doorControl;
    private ResultStatus lightControl;
    private ResultStatus disinfectLightControl;
    private ResultStatus backLightControl;
    private ResultStatus heatingControl;

    /**
     * 开门结果
     */
    public ResultStatus getDoorControl() {
        return doorControl;
    }

    public void setDoorControl(final ResultStatus doorControl) {
        this.doorControl = doorControl;
    }

    public ResultStatus getLightControl() {
        return lightControl;
    }

    public void setLightControl(final ResultStatus lightControl) {
        this.lightControl = lightControl;
    }

    public ResultStatus getDisinfectLightControl() {
        return disinfectLightControl;
    }

    public void setDisinfectLightControl(ResultStatus disinfectLightControl) {
        this.disinfectLightControl = disinfectLightControl;
    }

    public ResultStatus getBackLightControl() {
        return backLightControl;
    }

    public void setBackLightControl(final ResultStatus backLightControl) {
        this.backLightControl = backLightControl;
    }

    /**
     * 加热
     */
    public ResultStatus getHeatingControl() {
        return heatingControl;
    }

    public void setHeatingControl(ResultStatus heatingControl) {
        this.heatingControl = heatingControl;
    }


}
