/*
 * Describes one serial port: its port name, the block of global cell numbers it serves, starting
 * at startCellNo and spanning cellCount cells, and the boards attached to it. SerialPortConfig
 * walks these configs in list order to map cell indexes to cell numbers and flattens their board
 * lists into its combined list.
 */
package net.zenretia.communication.serialport.model;

import java.util.List;

public class SerialPortServiceConfig {

    private int startCellNo;
    private int cellCount;
    private String serialPort;
    /**
     * Left null by the constructor; it must be set before this config is passed to
     * SerialPortConfig.setSerialPortServiceConfigList, which adds its contents.
     */
    private List<BoardInfo> boardInfoList;

    public SerialPortServiceConfig(String serialPort, int startCellNo,
            int cellCount) {
        this.serialPort = serialPort;
        this.startCellNo = startCellNo;
        this.cellCount = cellCount;
    }

    public void setStartCellNo(int startCellNo) {
        this.startCellNo = startCellNo;
    }

    public int getStartCellNo() {
        return startCellNo;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    public String getSerialPort() {
        return serialPort;
    }

    public void setSerialPort(String serialPort) {
        this.serialPort = serialPort;
    }

    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    public void setBoardInfoList(List<BoardInfo> boardInfoList) {
        this.boardInfoList = boardInfoList;
    }

}
