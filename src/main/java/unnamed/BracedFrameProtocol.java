/*
 * Builds and parses 17-byte serial frames that start with '{' (0x7B) and end with '}' (0x7D), for
 * a board whose cells have doors, lights, goods sensors and heating. Every request method ends in
 * buildFrame, which lays out the operation, request id, board, cell, six data bytes and a two-byte
 * CRC, then hands the frame to the inherited createRequest. Multi-cell requests go through
 * buildCellRequest, which also records the cell range on the request. sendRequest checks a reply's
 * length and braces, then fills the request object it is given with status arrays or a success
 * flag. It decides by the operation byte and, for operation 0x11, by the sub-operation carried in
 * the cell byte. Board-online checks and offline reporting are switched off.
 */
package unnamed;

import java.util.List;

import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.CommandResult;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SingleCellCommand;

/**
 * 通讯接受数据的逻辑只接受一个特殊的条件 头是{ 尾部是}
 */
public class BracedFrameProtocol extends SerialBoardController {

    private final String tag = BracedFrameProtocol.class.getName();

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
     * @param callback   发送请求回调接口
     * @param portName   串口名称
     * @param baudRate   波特率
     * @param boardList  主板信息列表
     */
    public BracedFrameProtocol(RequestCallback callback, String portName, int baudRate, List<BoardInfo> boardList) {
        super(callback, portName, baudRate, boardList);
    }

    /**
     * 封装通用帧数据
     * @param command 发送命令
     * @param operation 协议操作数
     * @param boardNo 主板号
     * @param cellNo 格子号和功能号
     * @param values 数据字节
     * @return  请求对象
     */
    private SerialPortRequestData buildFrame(CommandType command,
                                             byte operation, int boardNo, int cellNo, byte[] values) {
        // A null data array is treated as no data, so all six data bytes end up zero.
        if (values == null) {
            values = new byte[0];
        }
        int length = values.length > 7 ? 7 : values.length;
        // The data area is fixed at six bytes, and bytes past those supplied stay zero; e.g. the
        // one-byte flag {0x01} becomes 01 00 00 00 00 00.
        byte[] d = new byte[6];
        System.arraycopy(values, 0, d, 0, length);
        for (int i = length; i < 6; ++i) {
            d[i] = 0;
        }

        // Frame layout: 0 '{', 1 operation, 2-3 fixed 0x01 0x07, 4-5 request id, 6 board, 7 cell
        // or sub-operation, 8-13 data, 14-15 CRC, 16 '}'. sendRequest reads replies at the same
        // offsets.
        byte[] payload = new byte[17];
        payload[0] = 0x7B;
        payload[16] = 0x7D;
        payload[1] = operation;
        payload[2] = 0x01;
        payload[3] = 0x07;
        // Only the first two bytes returned by toBytes(requestId, true) are copied, into offsets 4
        // and 5.
        byte[] rid = toBytes(requestId, true);
        System.arraycopy(rid, 0, payload, 4, 2);
        // Board and cell numbers are cut to one byte each; e.g. the cellNo -8 from checkBoard is
        // stored as 0xF8.
        payload[6] = (byte) boardNo;
        payload[7] = (byte) cellNo;
        System.arraycopy(d, 0, payload, 8, d.length);
        // crcBytes is given the frame and a length of 14, and its two bytes land at 14-15. Every
        // field before them must already be in place, or the CRC will not match the bytes sent.
        byte[] crc = crcBytes(payload, 14, true);
        System.arraycopy(crc, 0, payload, 14, 2);
        // The inherited createRequest turns the finished 17-byte frame into the request object
        // that the public methods return.
        return createRequest(payload, boardNo, cellNo, command);
    }
    @Override
    protected void checkBoard(int boardNo) {
        // Board check uses operation 2 with cell -8 and no data. sendRequest accepts the reply
        // only when its cell byte is 0x8F. The built request is not returned from here.
        buildFrame(CommandType.COMMAND_CHECK_HARDWARE, (byte) 2, boardNo, -8, null);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        return buildFrame(CommandType.COMMAND_READ_DOOR_STATUS,
                (byte) 3, boardNo, cellNo, null);
    }

    /**
     * Sends the multi-cell frame with sub-operation 7, tagged COMMAND_READ_ALL_DOOR_STATUS, and
     * the open flag is fixed at true. sendRequest decodes the reply as one door status per
     * requested cell.
     */
    @Override
    public SerialPortRequestData readGoodsStatus(int boardNo, int cellNo, int cellNoLength) {
        // 获取单片机各个格子门状态
        return buildCellRequest(CommandType.COMMAND_READ_ALL_DOOR_STATUS,
                boardNo, (byte) 7, cellNo, cellNoLength, true);
    }

    /**
     * Operation 4 with no data, tagged COMMAND_READ_GOODS_STATUS. The reply's byte 8 becomes one
     * goods status, where 0x01 means HAS_GOODS.
     */
    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo) {
        // 读取商品状态
        return buildFrame(CommandType.COMMAND_READ_GOODS_STATUS,
                (byte) 4, boardNo, cellNo, null);
    }

    /**
     * 对格子操作封装出来的方法
     * @param command 发送命令
     * @param boardNo 主板号
     * @param operation 操作数
     * @param start 起始格子号
     * @param count 格子数
     * @param openDoor 是否打开
     * @return 请求对象
     */
    public SerialPortRequestData buildCellRequest(CommandType command,
                                                  int boardNo, byte operation, int start, int count, boolean openDoor) {
        // The data area holds cell numbers start, start+1, and so on, one per byte; e.g. start 3
        // and count 4 give 03 04 05 06 00 00.
        byte[] values = new byte[6]; // 6 个格子
        // At most six cells fit in one frame, so a larger count is cut to 6, and the stored length
        // matches what was encoded.
        count = count > values.length ? values.length : count;
        for (int i = 0; i < count; ++i) {
            values[i] = (byte) (start + i);
        }
        // The open/close choice becomes the operation byte (0x11 open, 0x12 close). The
        // per-command sub-operation goes into the cell byte, which sendRequest's case 0x11
        // switches on.
        SerialPortRequestData requestData = buildFrame(command, openDoor ? (byte) 0x11 : (byte) 0x12,
                boardNo, operation, values);
        // Start and count are stored on the request. sendRequest's 0x11 branch sizes its status
        // arrays from getCellNoLength().
        requestData.setCellNoStartIndex(start);
        requestData.setCellNoLength(count);
        return requestData;
    }

    @Override
    public SerialPortRequestData readAllGoodsStatus(int boardNo, int cellNo, int cellNoLength) {
        // Sub-operation 8 with the open flag fixed at true, so the frame carries 0x11; the reply
        // gives one goods status per cell.
        return buildCellRequest(CommandType.COMMAND_READ_ALL_GOODS_STATUS,
                boardNo, (byte) 8, cellNo, cellNoLength, true);
    }
    /**
     * Operation 5 with a one-byte on/off flag; the reply counts as success only when byte 8 is
     * 0x01.
     */
    @Override
    public SerialPortRequestData controlAllDoor(int boardNo, int cellNo, boolean openDoor) {
        // 开关电磁锁
        return buildBooleanFrame(CommandType.COMMAND_CONTROL_DOOR,
                (byte) 5, boardNo, cellNo, openDoor);
    }

    /**
     * Sub-operation 1 over a cell range. Any 0x11 reply carrying this sub-operation is marked
     * successful without reading data bytes.
     */
    @Override
    public SerialPortRequestData controlAllDoorCells(int boardNo, int cellNo, int cellNoLength, boolean openDoor) {
        // 根据所给的格子来开锁电磁锁
        return buildCellRequest(CommandType.COMMAND_CONTROL_ALL_DOOR,
                boardNo, (byte) 1, cellNo, cellNoLength, openDoor);
    }

    /**
     * Operation 6 with a one-byte flag; as with operation 5, success needs reply byte 8 equal to
     * 0x01.
     */
    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean openLight) {
        // 开关识别灯
        return buildBooleanFrame(CommandType.COMMAND_CONTROL_LIGHT,
                (byte) 6, boardNo, cellNo, openLight);
    }

    /**
     * Sub-operation 2 over a cell range; a 0x11 reply with this sub-operation only acknowledges.
     */
    @Override
    public SerialPortRequestData controlCellLight(int boardNo, int cellNo, int cellNoLength, boolean openLight) {
        // 根据所给的格子来开识别灯
        return buildCellRequest(CommandType.COMMAND_CONTROL_ALL_LIGHT,
                boardNo, (byte) 2, cellNo, cellNoLength, openLight);
    }

    /**
     * Sub-operation 4 over a cell range, tagged as disinfect-light control.
     */
    @Override
    public SerialPortRequestData controlAllLight(int boardNo, int cellNo, int cellNoLength, boolean openLight) {
        // 根据所给的格子来开关消毒灯
        return buildCellRequest(CommandType.COMMAND_CONTROL_ALL_DISINFECT_LIGHT,
                boardNo, (byte) 4, cellNo, cellNoLength, openLight);
    }

    /**
     * Operation 15 (0x0F), tagged as disinfect-light control. sendRequest's 0x0F case treats reply
     * byte 8 == 0x01 as success.
     */
    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean openLight) {
        // 开关消毒灯
        return buildBooleanFrame(CommandType.COMMAND_CONTROL_DISINFECT_LIGHT,
                (byte) 15, boardNo, cellNo, openLight);
    }

    /**
     * Operation 16 (0x10) with a one-byte flag, tagged as background-light control.
     */
    @Override
    public SerialPortRequestData controlFreezing(int boardNo, int cellNo, boolean openLight) {
        // 开关背景灯
        return buildBooleanFrame(CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT,
                (byte) 16, boardNo, cellNo, openLight);
    }

    /**
     * Sub-operation 3 over a cell range, tagged with the same disinfect-light command as
     * controlAllLight.
     */
    @Override
    public SerialPortRequestData controlCellFreezing(int boardNo, int cellNo, int cellNoLength, boolean openLight) {
        // 根据所给格子批量控制，操作数3
        return buildCellRequest(CommandType.COMMAND_CONTROL_ALL_DISINFECT_LIGHT,
                boardNo, (byte) 3, cellNo, cellNoLength, openLight);
    }

    /**
     * 将指令数据转为发送字节数组
     * @param command  单个格子序列命令对象
     * @return 字节数组
     */
    private byte[] encodeCellCommand(SingleCellCommand command) {
        // Five action bytes in fixed order (door, light, disinfect light, background light,
        // heating), and byte 5 stays 0. sendRequest's case 19 reads the reply in the same order.
        byte[] result = new byte[6];
        result[0] = encodeAction(command.getOpenDoor());
        result[1] = encodeAction(command.getOpenLight());
        result[2] = encodeAction(command.getOpenDisinfectLight());
        result[3] = encodeAction(command.getOpenBackgroundLight());
        result[4] = encodeAction(command.getOpenHeating());
        return result;
    }

    /**
     * 将开关操作转为字节
     * @param action 开关操作
     * @return 字节
     */
    private byte encodeAction(DoorAction action) {
        // OPEN becomes 1, CLOSE becomes 0 and any other constant becomes 2. A null action makes
        // the enum switch throw NullPointerException.
        switch (action) {
            case OPEN:
                return 0x01;
            case CLOSE:
                return 0x00;
            default:
                return 0x02;
        }
    }

    @Override
    public SerialPortRequestData sendSingleCellCommand(int boardNo, int cellNo, SingleCellCommand singleCellCommand) {
        // Operation 0x13 (19) carries the five encoded actions. The command object is then
        // attached to the returned request.
        SerialPortRequestData requestData = buildFrame(CommandType.COMMAND_SINGLE_CELL_MULTI_COMMAND,
                (byte) 0x13, boardNo, cellNo, encodeCellCommand(singleCellCommand));
        requestData.setSingleCellCommand(singleCellCommand);
        return requestData;
    }

    /**
     * Operation 8 with a one-byte flag (1 on, 0 off), tagged COMMAND_CONTROL_HEATING.
     */
    @Override
    public SerialPortRequestData controlDoor(int boardNo, int cellNo, boolean openDoor) {
        // 开关加热
        byte[] payload = new byte[1];
        payload[0] = openDoor ? (byte) 0x01 : (byte) 0x00;
        return buildFrame(CommandType.COMMAND_CONTROL_HEATING,
                (byte) 0x08, boardNo, cellNo, payload);
    }

    /**
     * Sub-operation 5 over a cell range, tagged as heating control for all given cells.
     */
    @Override
    public SerialPortRequestData controlCellDoor(int boardNo, int cellNo, int cellNoLength, boolean openDoor) {
        // 根据所给的格子来开关加热
        return buildCellRequest(CommandType.COMMAND_CONTROL_ALL_HEATING,
                boardNo, (byte) 5, cellNo, cellNoLength, openDoor);
    }

    /**
     * 构造返回失败的错误信息
     * @param requestData 串口对象
     * @param message 错误信息
     */
    private void failWith(SerialPortRequestData requestData, String message) {
        // Marks the request failed and stores the message. Each caller returns right after, so no
        // status fields are filled.
        requestData.setSuccess(false);
        requestData.setErrorMessage(message);
    }

    /**
     * 转为门的状态
     * @param value
     * @return
     */
    private DoorStatus toDoorStatus(byte value){
        // Only 0x01, 0x90 and 0x09 have their own states; every other byte, 0x00 included, reads
        // as closed.
        if(value == 0x01){
            return DoorStatus.DOOR_STATUS_OPENED;
        }else if(value == (byte) 0x90){
            return DoorStatus.DOOR_STATUS_OPENING;
        }else if(value == 0x09){
            return DoorStatus.DOOR_STATUS_CLOSING;
        }
        return DoorStatus.DOOR_STATUS_CLOSED;
    }

    private GoodsStatus toGoodsStatus(byte value) {
        // Only 0x01 means goods present; every other value reads as no goods.
        if(value == 0x01){
            return GoodsStatus.HAS_GOODS;
        }
        return GoodsStatus.DO_NOT_HAVE_GOODS;
    }

    @Override
    public void sendRequest(SerialPortRequestData requestData) {
        int length = requestData.getReceiveDataLength();
        byte[] receiveData = requestData.getReceiveData();

        // Empty and short replies get separate messages. Any reply of 17 bytes or more passes, and
        // only bytes 0-16 are examined.
        if(length==0){
            failWith(requestData, "接收串口数据长度位0");
            return;
        }

        if(length < 17){
            failWith(requestData, "接收串口数据长度小于17");
            return;
        }

        // Bytes 0 and 16 must be the braces; e.g. a reply whose last framed byte is not 0x7D fails
        // here.
        if(receiveData[0] != 0x7B || receiveData[16] != 0x7D){
            failWith(requestData, "接收串口数据协议错误，不是以{开头或以}结尾");
            return;
        }

        // 处理正式数据
        requestData.setBoardNo(receiveData[6]);
        requestData.setCellNo(receiveData[7]);
        // A cell byte of 0x80 ends decoding with the hardware-error message.
        if(receiveData[7] == (byte) 0x80){
            failWith(requestData, "硬件返回错误");
            return;
        }

        // Cases are keyed on the operation byte the builders above put in byte 1. Operations
        // without a case fall to default and are marked failed.
        switch (receiveData[1]){
            case 0x02: // 检测主板
                requestData.setCommand(CommandType.COMMAND_CHECK_HARDWARE);
                // Success only when the cell byte comes back as 0x8F, compared as the signed byte
                // value -113.
                if(requestData.getCellNo() == (byte) 0x8f){
                    requestData.setSuccess(true);
                }else{
                    requestData.setSuccess(false);
                }
                break;
            case 0x03: // 检测门的状态
                // Single door status from byte 8; this case leaves the command field as it was.
                requestData.setSuccess(true);
                DoorStatus[] doorStatus = new DoorStatus[1];
                doorStatus[0] = toDoorStatus(receiveData[8]);
                requestData.setDoorStatusList(doorStatus);
                requestData.setDoorStatusCount(1);
                break;
            case 0x04: // 检测商品状态
                requestData.setSuccess(true);
                GoodsStatus[] goodsStatus = new GoodsStatus[1];
                goodsStatus[0] = toGoodsStatus(receiveData[8]);
                requestData.setGoodsStatusList(goodsStatus);
                requestData.setGoodsStatusCount(1);
                break;

            case 0x0f: // 开关消毒灯
                requestData.setCommand(CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
                requestData.setSuccess(receiveData[8] == 0x01);
                break;
            case 0x11:
                // For operation 0x11 the cell byte holds the sub-operation set by
                // buildCellRequest. Sub-operations 7 and 8 return per-cell lists, while 1, 2, 4
                // and 5 only acknowledge.
                if (requestData.getCellNo() == 0x07){
                    // One door status per requested cell, read from byte 8 onward; e.g. a count of
                    // 3 reads bytes 8, 9 and 10. buildCellRequest caps the count at 6, which keeps
                    // reads within bytes 8-13.
                    DoorStatus[] doorStatues = new DoorStatus[requestData.getCellNoLength()];
                    int i;
                    for(i = 0; i < doorStatues.length; i++){
                        doorStatues[i] = toDoorStatus(receiveData[8 + i]);
                    }
                    requestData.setDoorStatusCount(requestData.getCellNoLength());
                    requestData.setDoorStatusList(doorStatues);
                    requestData.setSuccess(true);
                }else if(requestData.getCellNo() == 0x01){ // 按格子开关电磁锁
                    requestData.setSuccess(true);
                }else if(requestData.getCellNo() == 0x02){ // 按格子开关识别灯
                    requestData.setSuccess(true);
                }else if(requestData.getCellNo() == 0x04){ // 按格子开关消毒灯
                    requestData.setSuccess(true);
                }else if(requestData.getCellNo() == 0x05){ // 按格子开关加热
                    requestData.setSuccess(true);
                }else if(requestData.getCellNo() == 0x08){ // 检测所有的商品状态
                    // Same per-cell layout as the door branch, decoded with toGoodsStatus, so a
                    // count of 6 reads bytes 8-13.
                    GoodsStatus[] goodsStatues = new GoodsStatus[requestData.getCellNoLength()];
                    int i;
                    for(i = 0; i < goodsStatues.length; i++){
                        goodsStatues[i] = toGoodsStatus(receiveData[8 + i]);
                    }
                    requestData.setSuccess(true);
                    requestData.setGoodsStatusCount(goodsStatues.length);
                    requestData.setGoodsStatusList(goodsStatues);
                }
                break;
            case 0x05: // 开关电磁锁
                requestData.setCommand(CommandType.COMMAND_CONTROL_DOOR);
                requestData.setSuccess(receiveData[8] == 0x01);
                break;
            case 0x06: // 开关识别灯
                requestData.setCommand(CommandType.COMMAND_CONTROL_LIGHT);
                requestData.setSuccess(receiveData[8] == 0x01);
                break;
            case 19:  // 单个步骤执行多条命令
                // Bytes 8-13 are copied, but only the first five map to results, in the order
                // encodeCellCommand wrote the actions.
                byte[] results = new byte[6];
                int i;
                for(i = 0; i < results.length; i++){
                    results[i] = receiveData[8 + i];
                }
                CommandResult commandResult = new CommandResult();
                commandResult.setDoorControl(toControlResult(results[0]));
                commandResult.setLightControl(toControlResult(results[1]));
                commandResult.setDisinfectLightControl(toControlResult(results[2]));
                commandResult.setBackLightControl(toControlResult(results[3]));
                commandResult.setHeatingControl(toControlResult(results[4]));
                requestData.setSuccess(true);
                requestData.setCommandResult(commandResult);
                break;
            default:
                requestData.setSuccess(false);
                break;
        }
    }

    /**
     * 转为控制结果对象
     * @param value 控制值
     * @return 控制结果对象
     */
    private ResultStatus toControlResult(byte value) {
        // Zero is the only success code; any nonzero byte gives ERROR.
        return value == 0 ? ResultStatus.SUCCESS : ResultStatus.ERROR;
    }

    /**
     * 构造开关相关的指令
     * @param command  命令对象
     * @param operation 操作数
     * @param boardNo 主板号
     * @param cellNo 格子号
     * @param cellEnabled 开关值
     * @return
     */
    private SerialPortRequestData buildBooleanFrame(CommandType command, byte operation,
                                                    int boardNo, int cellNo, boolean cellEnabled) {
        // One-byte on/off payload (1 on, 0 off) for the single-cell switch commands; buildFrame
        // pads it to six bytes.
        byte[] payload = new byte[1];
        payload[0] = cellEnabled ? (byte) 0x01 : (byte) 0x00;
        return buildFrame(command, operation, boardNo, cellNo, payload);
    }
}
