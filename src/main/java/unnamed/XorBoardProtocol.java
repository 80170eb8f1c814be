/*
 * Drives a board with short frames of four command bytes plus a trailing XOR checksum. Byte 0
 * selects the command, bytes 1 and 2 are board and cell, and byte 3 is a command-specific
 * constant. Every builder goes through the overridden createRequest, which appends the checksum
 * before passing the frame on. sendRequest decodes a reply by looking at the frame that was sent,
 * taking board, cell and command from it; only the door-status read parses a data payload.
 * Board-online checks and offline reporting are off, and door commands get a fixed send timeout.
 */
package unnamed;

import java.util.List;

import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SingleCellCommand;

@SuppressWarnings("all")
public class XorBoardProtocol extends SerialBoardController
{
    private final int doorSendTimeout = 1000;
    private final int retryCount = 5;

    /**
     * @param callback 发送请求回调接口
     * @param portName 串口名称
     * @param baudRate 波特率
     * @param boardList 主板信息列表
     */
    public XorBoardProtocol(RequestCallback callback, String portName, int baudRate, List<BoardInfo> boardList) {
        super(callback, portName, baudRate, boardList);
    }

    /**
     * 开门命令使用固定的发送超时，其余命令使用默认值
     * @return
     */
    @Override
    protected int getSendTimeout(){
        // With no request in progress the inherited timeout is used. Only COMMAND_CONTROL_DOOR,
        // the 0x8A frame, gets 1000.
        if(currentRequest==null)return super.getSendTimeout();
        return currentRequest.getCommand() == CommandType.COMMAND_CONTROL_DOOR ? doorSendTimeout : super.getSendTimeout();
    }

    /**
     * 获取主板是否在线
     * @param boardNo
     * @return
     */
    @Override
    public boolean isBoardOnline(int boardNo){
        // Returns true for every board number without asking the hardware.
        return true;
    }

    /**
     * 是否开启主板报脱机的逻辑
     */
    @Override
    protected boolean shouldReportOffline(){
        // Answers false to the inherited question of whether offline boards should be reported.
        return false;
    }

    /**
     * 创建请求报文对象，在报文尾部追加所有字节的异或校验值
     * @param bytes 字节数组
     * @param boardNo 主板号
     * @param cellNo 格子号
     * @param commandType 请求命令
     * @return 请求报文对象
     */
    @Override
    protected SerialPortRequestData createRequest(byte[] bytes, int boardNo, int cellNo, CommandType commandType) {
        // The XOR of all bytes is appended as one extra byte; e.g. 80 01 02 33 gives
        // 0x80^0x01^0x02^0x33 = 0xB0 and is sent as 80 01 02 33 B0.
        byte xor = 0;
        byte[] xorBytes = new byte[bytes.length+1];
        int i = 0;
        for (byte b : bytes) {
            xor ^= b;
            xorBytes[i] = b; i++;
        }
        xorBytes[i] = xor;
        return super.createRequest(xorBytes, boardNo, cellNo, commandType);
    }

    /**
     * 以下是发送串口请求的相关数组的计算发送
     */
    @Override
    protected void checkBoard(int boardNo) {
        // Board check frame is 81, board, 01, 99; the built request is not returned.
        byte[] sendBytes = new byte[]{(byte) 0x81,(byte) boardNo,(byte) 0x01, (byte) 0x99};
        createRequest(sendBytes, boardNo, 0x00, CommandType.COMMAND_CHECK_HARDWARE);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Single-door read; sending cell 0 instead asks for every door, as readGoodsStatus does.
        byte[] sendBytes = new byte[]{(byte) 0x80,(byte) boardNo,(byte) cellNo, (byte) 0x33};
        return createRequest(sendBytes, boardNo, cellNo, CommandType.COMMAND_READ_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readGoodsStatus(int boardNo, int cellNo, int cellNoLength) {
        // Reads all doors by sending cell 0x00 whatever cellNo is. sendRequest takes the cell from
        // the sent frame, so the reply is parsed as a bitmap.
        byte[] sendBytes = new byte[]{(byte) 0x80,(byte) boardNo,(byte) 0x00, (byte) 0x33};
        return createRequest(sendBytes, boardNo, cellNo, CommandType.COMMAND_READ_ALL_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo) {
        return null;
    }

    @Override
    public SerialPortRequestData readAllGoodsStatus(int boardNo, int cellNo, int cellNoLength) {
        return null;
    }

    @Override
    public SerialPortRequestData controlAllDoor(int boardNo, int cellNo, boolean isOpen) {
        byte[] sendBytes = new byte[]{(byte) 0x8A,(byte) boardNo,(byte) cellNo, (byte) 0x11};
        // Frame 8A, board, cell, 11; the reply counts as success only when its byte 3 is 0x11.
        return createRequest(sendBytes, boardNo, cellNo, CommandType.COMMAND_CONTROL_DOOR);
    }

    @Override
    public SerialPortRequestData controlAllDoorCells(int boardNo, int cellNo, int cellNoLength, boolean isOpen) {
        return null;
    }

    /**
     * Light, heating and freezing all reuse controlDoor, so they send the same 9A/9B frame to the
     * same cell.
     */
    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        return this.controlDoor(boardNo, cellNo, isOpen);
    }

    @Override
    public SerialPortRequestData controlCellLight(int boardNo, int cellNo, int cellNoLength, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData controlAllLight(int boardNo, int cellNo, int cellNoLength, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        return this.controlDoor(boardNo, cellNo, isOpen);
    }

    @Override
    public SerialPortRequestData controlFreezing(int boardNo, int cellNo, boolean isOpen) {
        return this.controlDoor(boardNo, cellNo, isOpen);
    }

    @Override
    public SerialPortRequestData controlCellFreezing(int boardNo, int cellNo, int cellNoLength, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData sendSingleCellCommand(int boardNo, int cellNo, SingleCellCommand cellCommand) {
        return null;
    }

    @Override
    public SerialPortRequestData controlDoor(int boardNo, int cellNo, boolean isOpen) {
        // 0x9A opens and 0x9B closes, with 0x10 as byte 3; the request is tagged
        // COMMAND_CONTROL_HEATING.
        byte[] sendBytes = new byte[]{isOpen ? (byte) 0x9A : (byte) 0x9B,(byte) boardNo,(byte) cellNo, (byte) 0x10};
        return createRequest(sendBytes, boardNo, cellNo, CommandType.COMMAND_CONTROL_HEATING);
    }

    @Override
    public SerialPortRequestData controlCellDoor(int boardNo, int cellNo, int cellNoLength, boolean isOpen) {
        return null;
    }

    @Override
    public void sendRequest(SerialPortRequestData requestData) {
        byte[] receiveData = requestData.getReceiveData();
        // Replies shorter than 5 bytes fail at once.
        if(requestData.getReceiveDataLength()<5){requestData.setSuccess(false);return;}
        byte[] sendData = requestData.getSendData();
        // Board and cell come from bytes 1 and 2 of the sent frame, not from the reply.
        requestData.setBoardNo(sendData[1]);
        requestData.setCellNo(sendData[2]);
        // The labels need (byte) casts because Java bytes are signed: 0x81 as an int is 129, which
        // does not fit a byte case label, while (byte) 0x81 is -127.
        switch (sendData[0]){
            // 检测主板
            case (byte) 0x81:
                // Only the command is set; the success flag is left as it was.
                requestData.setCommand(CommandType.COMMAND_CHECK_HARDWARE);
                break;

            case (byte) 0x80:
                requestData.setCommand(CommandType.COMMAND_READ_DOOR_STATUS);
                requestData.setSuccess(true);
                // Cell 0 means a read of all doors, decoded from a bitmap.
                if(sendData[2]==0x00){
                    // b[j] is the mask for bit j, i.e. 1 << j.
                    int[] b = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
                    byte[] receive = requestData.getReceiveData();
                    // 从第3个字节开始复制门状态数据
                    int dataLength = requestData.getReceiveDataLength() - 4;
                    byte[] tmp = new byte[dataLength];
                    int i;
                    for (i = 0; i < dataLength; i++) {
                        tmp[i] = receive[i + 2];
                    }
                    DoorStatus[] doorStatues = new DoorStatus[dataLength * 8];
                    // Bit meaning flips with size: with up to 3 bytes a set bit means opened, with
                    // 4 or more a clear bit means opened. E.g. tmp[2] = 0x05 in a 3-byte reply
                    // marks doors 0 and 2 opened.
                    DoorStatus clearBitStatus = dataLength > 3 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED;
                    DoorStatus setBitStatus = dataLength > 3 ? DoorStatus.DOOR_STATUS_CLOSED : DoorStatus.DOOR_STATUS_OPENED;
                    for(i = 0; i < dataLength; i++){
                        for(int j = 0; j < 8; j++){
                            // Status bytes are read last to first, least significant bit first.
                            // With 3 bytes, bit 0 of tmp[2] is door 0 and bit 7 of tmp[0] is door
                            // 23.
                            doorStatues[i * 8 + j] = (tmp[dataLength - i - 1] & b[j]) == 0 ? clearBitStatus : setBitStatus;
                        }
                    }
                    requestData.setDoorStatusList(doorStatues);
                    requestData.setDoorStatusCount(dataLength * 8);
                }else{
                    DoorStatus[] doorStatues = new DoorStatus[1];
                    // Single door: reply byte 3 equal to 0x11 means opened, anything else means
                    // closed.
                    doorStatues[0] = receiveData[3] == 0x11 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED;
                    requestData.setDoorStatusList(doorStatues);
                    requestData.setDoorStatusCount(1);
                }
                break;
            case (byte) 0x8A:
                requestData.setCommand(CommandType.COMMAND_CONTROL_DOOR);
                // Door control succeeds only when reply byte 3 is 0x11.
                requestData.setSuccess(requestData.getReceiveData()[3] == 0x11);
                break;
            // 照明、加热、制冷开关（controlDoor）：板子已应答
            case (byte) 0x9A:
            case (byte) 0x9B:
                // Open and close frames succeed on any reply of 5 bytes or more.
                requestData.setSuccess(true);
                break;
            default:
                // A sent frame whose first byte has no case is marked failed.
                requestData.setSuccess(false);
        }
    }

}
