/*
 * Drives a board that takes 8-byte fixed-layout frames. Each supported command is one call to
 * buildSimpleRequest with a board number, a read/write flag, a port byte and a value byte,
 * followed by a CRC from the inherited crcBytes. The multi-cell and combined-command methods
 * return null. sendRequest decodes replies according to the command of the inherited
 * currentRequest. Its two decoding hooks, dispatchRequest and setGoodsStatus, are protected, and a
 * subclass replaces the goods decoder this way.
 */
package unnamed;

import java.util.List;

import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SingleCellCommand;

@SuppressWarnings("all")
public class SimpleBoardProtocol extends SerialBoardController
{
    private final int checkNextDelay = 5;
    private final int doorCheckNextDelay = 5;

    /**
     * @param callback   发送请求回调接口
     * @param portName   串口名称
     * @param baudRate   波特率
     * @param boardList  主板信息列表
     */
    public SimpleBoardProtocol(RequestCallback callback, String portName, int baudRate, List<BoardInfo> boardList) {
        super(callback, portName, baudRate, boardList);
    }

    /**
     * 下一个任务执行时间间隔
     * @return
     */
    @Override
    protected int getCheckNextDelay(){
        // With no request in progress the default delay is used. Both fields are 5, so the result
        // is 5 in every case as they stand.
        if(currentRequest == null)return checkNextDelay;
        return currentRequest.getCommand() == CommandType.COMMAND_CONTROL_DOOR ? doorCheckNextDelay : checkNextDelay;
    }
    /**
     * 将串口数据包装，并返回发送命令
     * @param boardNo 主板号
     * @return 返回请求参数对象
     */
    protected SerialPortRequestData buildSimpleRequest(int boardNo, boolean readDoor, byte port, byte status, CommandType command) {
        // Layout: 0 board, 1 0x03 for a read or 0x06 for a write, 2-3 0x00 then port, 4-5 0x00
        // then value, 6-7 CRC. crcBytes is given the first 6 bytes.
        byte[] data = new byte[8];
        data[0] = (byte) boardNo;
        data[1] = readDoor ? (byte) 0x03 : (byte) 0x06;
        data[2] = 0x00;
        data[3] = port;
        data[4] = 0x00;
        data[5] = status;
        byte[] crc = crcBytes(data, 6, false);
        data[6] = crc[0];
        data[7] = crc[1];
        // Every request is recorded with cell 0x01 whatever cell the caller named, and sendRequest
        // also sets cell 1.
        return createRequest(data, boardNo,0x01, command);
    }

    @Override
    protected void checkBoard(int boardNo) {
        // Board check is a read of port 0 with value 1; the built request is not returned.
        buildSimpleRequest(boardNo, true, (byte) 0x00, (byte) 0x01, CommandType.COMMAND_CHECK_HARDWARE);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Door read is a read of port 1 with value 1. The reply goes through dispatchRequest
        // because of this command tag.
        return buildSimpleRequest(boardNo, true, (byte) 0x01,
                (byte) 0x01, CommandType.COMMAND_READ_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readGoodsStatus(int boardNo, int cellNo, int cellNoLength) {
        return null;
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo) {
        // Goods read is a read of port 2 with value 1, tagged COMMAND_READ_GOODS_STATUS so
        // sendRequest routes the reply to setGoodsStatus.
        return buildSimpleRequest(boardNo, true, (byte) 0x02,
                (byte) 0x01, CommandType.COMMAND_READ_GOODS_STATUS);
    }

    @Override
    public SerialPortRequestData readAllGoodsStatus(int boardNo, int cellNo, int cellNoLength) {
        return null;
    }

    @Override
    public SerialPortRequestData controlDoor(int boardNo, int cellNo, boolean openDoor) {
        // Write to port 4, tagged heating. The write ports map as 1 light, 2 disinfect light, 3
        // background light, 4 heating and 5 door, with value 1 for on and 0 for off.
        return buildSimpleRequest(boardNo, false, (byte) 0x04,
                openDoor ? (byte) 0x01 : (byte) 0x00, CommandType.COMMAND_CONTROL_HEATING);
    }

    @Override
    public SerialPortRequestData controlCellDoor(int boardNo, int cellNo, int cellNoLength, boolean openDoor) {
        return null;
    }

    @Override
    public SerialPortRequestData controlAllDoor(int boardNo, int cellNo, boolean openDoor) {
        // The write to port 5 is the only command tagged COMMAND_CONTROL_DOOR, which is what
        // getCheckNextDelay tests for.
        return buildSimpleRequest(boardNo, false, (byte) 0x05,
                openDoor ? (byte) 0x01 : (byte) 0x00, CommandType.COMMAND_CONTROL_DOOR);
    }

    @Override
    public SerialPortRequestData controlAllDoorCells(int boardNo, int cellNo, int cellNoLength, boolean openDoor) {
        return null;
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean openLight) {
        return buildSimpleRequest(boardNo, false, (byte) 0x01,
                openLight ? (byte) 0x01 : (byte) 0x00, CommandType.COMMAND_CONTROL_LIGHT);
    }

    @Override
    public SerialPortRequestData controlCellLight(int boardNo, int cellNo, int cellNoLength, boolean openLight) {
        return null;
    }

    @Override
    public SerialPortRequestData controlAllLight(int boardNo, int cellNo, int cellNoLength, boolean openLight) {
        return null;
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean openLight) {
        return buildSimpleRequest(boardNo, false, (byte) 0x02,
                openLight ? (byte) 0x01 : (byte) 0x00, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
    }

    @Override
    public SerialPortRequestData controlFreezing(int boardNo, int cellNo, boolean openLight) {
        return buildSimpleRequest(boardNo, false, (byte) 0x03,
                openLight ? (byte) 0x01 : (byte) 0x00, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
    }

    @Override
    public SerialPortRequestData controlCellFreezing(int boardNo, int cellNo, int cellNoLength, boolean openLight) {
        return null;
    }

    @Override
    public SerialPortRequestData sendSingleCellCommand(int boardNo, int cellNo, SingleCellCommand singleCellCommand) {
        return null;
    }

    @Override
    public void sendRequest(SerialPortRequestData requestData) {
        // Replies shorter than 7 bytes return without touching the success flag.
        if(requestData == null) return;
        byte[] data = requestData.getReceiveData();
        if(requestData.getReceiveDataLength() < 7) return;
        // Success is set on length alone, and the board number is taken from reply byte 0.
        requestData.setSuccess(true);
        requestData.setBoardNo(data[0]);
        requestData.setCellNo(1);
        // The command comes from currentRequest, not from the reply, so currentRequest must be set
        // whenever this runs.
        requestData.setCommand(currentRequest.getCommand());
        if(currentRequest.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS){
            dispatchRequest(requestData);
        }
        if(currentRequest.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS){
            // Called through this, so an override in a subclass decides how goods bytes are read.
            this.setGoodsStatus(requestData);
        }
    }

    protected void dispatchRequest(SerialPortRequestData requestData){
        DoorStatus[] doorStatues = new DoorStatus[1];
        // Reply byte 4 holds the value: 0x00 means opened, any other value means closed.
        doorStatues[0] = requestData.getReceiveData()[4] == 0x00 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED;
        requestData.setDoorStatusList(doorStatues);
        requestData.setDoorStatusCount(1);
    }

    protected void setGoodsStatus(SerialPortRequestData requestData){
        GoodsStatus[]goodsStatus = new GoodsStatus[1];
        // Byte 4 again: 0x00 means goods present, anything else means none.
        goodsStatus[0] = requestData.getReceiveData()[4] == 0x00 ? GoodsStatus.HAS_GOODS : GoodsStatus.DO_NOT_HAVE_GOODS;
        requestData.setGoodsStatusList(goodsStatus);
        requestData.setGoodsStatusCount(1);
    }

}
