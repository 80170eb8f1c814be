/*
 * Carries one serial-port request from sending to result: the command type, the raw bytes sent and
 * received, the target board and cell, and the parsed outcomes such as door and goods status
 * arrays, an open flag, success and error text. Identity rests on requestId alone, since equals
 * and hashCode both use it, so two requests with the same id count as one entry in hash-based
 * collections whatever their other fields hold. The per-cell actions and their per-control
 * outcomes travel alongside, in singleCellCommand and commandResult.
 */
package net.zenretia.communication.serialport.model;

import unnamed.CommandType;
import unnamed.DoorStatus;
import unnamed.GoodsStatus;

public class SerialPortRequestData {
    // 请求id
    private int requestId;
    // 请求数据
    private byte[] sendData;
    // 返回数据
    private byte[] receiveData;
    // 数据长度
    private int receiveDataLength;
    // 指令类型
    private CommandType command;

    // 门状态列表
    private DoorStatus[] doorStatusList;
    // 门状态数量
    private int doorStatusCount;
    // 板号
    private int boardNo;
    // 货道号
    private int cellNo;
    // 是否是本地读取货道状态
    private boolean localRead;
    // 服务器请求id
    private String serverRequestId;
    // 电子锁是否打开
    private boolean isOpen;
    // 是否执行成功
    private boolean success;
    // 错误信息
    private String errorMessage;
    // 货道号起始位置
    private int cellNoStartIndex;
    // 货道号长度
    private int cellNoLength;

    // 商品状态列表
    private GoodsStatus[] goodsStatusList;
    // 商品状态数量
    private int goodsStatusCount;

    /**
     * Actions requested for one cell; the outcome for each control is recorded separately in
     * commandResult.
     */
    private SingleCellCommand singleCellCommand;

    private CommandResult commandResult;

    /**
     * Only the command is set here; doorStatusList starts as 24 null slots, goodsStatusList stays
     * null until set, and requestId defaults to 0.
     */
    public SerialPortRequestData(CommandType commandType) {
        command = commandType;
        doorStatusList = new DoorStatus[24];
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public byte[] getSendData() {
        return sendData;
    }

    public void setSendData(final byte[] data) {
        sendData = data;
    }

    public byte[] getReceiveData() {
        return receiveData;
    }

    public void setReceiveData(final byte[] data) {
        receiveData = data;
    }

    /**
     * Kept apart from receiveData, so it can record fewer valid bytes than the array holds;
     * nothing here keeps the two in step.
     */
    public void setReceiveDataLength(final int dataLength) {
        receiveDataLength = dataLength;
    }

    public int getReceiveDataLength() {
        return receiveDataLength;
    }

    public CommandType getCommand() {
        return command;
    }

    public void setCommand(final CommandType commandType) {
        command = commandType;
    }

    public DoorStatus[] getDoorStatusList() {
        return doorStatusList;
    }

    public void setDoorStatusList(DoorStatus[] doorStatusList) {
        this.doorStatusList = doorStatusList;
    }

    /**
     * Independent of doorStatusList, whose array starts with 24 slots; nothing here checks that
     * the count stays within the array.
     */
    public void setDoorStatusCount(int doorStatusCount) {
        this.doorStatusCount = doorStatusCount;
    }

    public int getDoorStatusCount() {
        return doorStatusCount;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    /**
     * Both command checks compare with ==, so a null command makes them false rather than
     * throwing.
     */
    public boolean isCheckHardwareCommand() {
        return getCommand() == CommandType.COMMAND_CHECK_HARDWARE;
    }

    public boolean isSetCellCountCommand() {
        return getCommand() == CommandType.COMMAND_SET_BOARD_CELL_COUNT;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public boolean isLocalRead() {
        return localRead;
    }

    public void setLocalRead(boolean localRead) {
        this.localRead = localRead;
    }

    public String getServerRequestId() {
        return serverRequestId;
    }

    public void setServerRequestId(String serverRequestId) {
        this.serverRequestId = serverRequestId;
    }

    /**
     * Writes the isOpen field; the accessor pair is named setOpen and isOpen.
     */
    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setCellNoStartIndex(int cellNoStartIndex) {
        this.cellNoStartIndex = cellNoStartIndex;
    }

    public int getCellNoStartIndex() {
        return cellNoStartIndex;
    }

    public void setCellNoLength(int cellNoLength) {
        this.cellNoLength = cellNoLength;
    }

    public int getCellNoLength() {
        return cellNoLength;
    }

    public void setGoodsStatusList(GoodsStatus[] goodsStatusList) {
        this.goodsStatusList = goodsStatusList;
    }

    public GoodsStatus[] getGoodsStatusList() {
        return goodsStatusList;
    }

    /**
     * Like doorStatusCount, this is stored separately from its array, and nothing here ties the
     * two together.
     */
    public void setGoodsStatusCount(int goodsStatusCount) {
        this.goodsStatusCount = goodsStatusCount;
    }

    public int getGoodsStatusCount() {
        return goodsStatusCount;
    }

    public void setSingleCellCommand(final SingleCellCommand singleCellCommand) {
        this.singleCellCommand = singleCellCommand;
    }

    public SingleCellCommand getSingleCellCommand() {
        return singleCellCommand;
    }

    public void setCommandResult(CommandResult commandResult) {
        this.commandResult = commandResult;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SerialPortRequestData)) {
            return false;
        }
        SerialPortRequestData serialPortRequestData = (SerialPortRequestData) o;
        // Compares request ids only, matching hashCode below.
        return serialPortRequestData.getRequestId() == getRequestId();
    }

    @Override
    public int hashCode() {
        // Uses the id directly as the hash, so equal requests always share a hash code.
        return getRequestId();
    }
}
