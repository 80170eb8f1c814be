/*
 * Builds fixed requests for a single door board and decodes door replies from two flag bytes. Each
 * request comes from buildSimpleRequest with a function byte and a value byte and never uses the
 * cell number. dispatchRequest turns each reply into a one-element door status list.
 */
package unnamed;

import java.util.List;

import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.SerialPortRequestData;

public class DoorStatusProtocol extends SimpleBoardProtocol {

    public DoorStatusProtocol(RequestCallback callback, String portName, int baudRate, List<BoardInfo> boards) {
        super(callback, portName, baudRate, boards);
    }

    /**
     * Every board is reported online without any query.
     */
    @Override
    public boolean isBoardOnline(int boardNo) {
        return true;
    }

    /**
     * 读取门状态指令
     *
     * @param boardNo  板子编号
     * @param cellNo   格子号
     * @return 发送数据
     */
    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        return buildSimpleRequest(boardNo, true, (byte) 0x01, (byte) 0x02, CommandType.COMMAND_READ_DOOR_STATUS);
    }

    /**
     * 开关门指令
     *
     * @param boardNo  控制板号
     * @param cellNo   格子号
     * @param isOpen   是否打开
     * @return 请求数据
     */
    @Override
    public SerialPortRequestData controlAllDoor(int boardNo, int cellNo, boolean isOpen) {
        return buildSimpleRequest(boardNo, false, (byte) 0x05, (byte) (isOpen ? 0x02 : 0x01), CommandType.COMMAND_CONTROL_DOOR);
    }

    /**
     * 读取货道光电状态
     *
     * @param boardNo  板号
     * @param cellNo   格子号
     * @return 请求数据
     */
    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo) {
        return buildSimpleRequest(boardNo, true, (byte) 0x03, (byte) 0x01, CommandType.COMMAND_READ_GOODS_STATUS);
    }

    /**
     * 构建门控制指令，控制值为0。
     *
     * @param boardNo  板子序号。
     * @param cellNo   格子序号
     */
    public void closeDoor(int boardNo, int cellNo) {
        // Sends value 0x00 rather than the open or close values used by controlAllDoor, and the
        // request built is not returned.
        buildSimpleRequest(boardNo, false, (byte) 0x05, (byte) 0x00, CommandType.COMMAND_CONTROL_DOOR);
    }

    /**
     * 解析门状态返回数据
     *
     * @param data 请求数据
     */
    @Override
    protected void dispatchRequest(SerialPortRequestData data) {
        // Expects at least seven received bytes, with the open flag at index 4 and the close flag
        // at index 6; only 1/0 means opened and only 0/1 closed, so any other pair such as 0/0
        // reports the door as executing.
        DoorStatus[] statuses = new DoorStatus[1];
        byte open = data.getReceiveData()[4];
        byte close = data.getReceiveData()[6];
        if (open == (byte) 0x01 && close == (byte) 0x00) {
            statuses[0] = DoorStatus.DOOR_STATUS_OPENED;
        } else if (open == (byte) 0x00 && close == (byte) 0x01) {
            statuses[0] = DoorStatus.DOOR_STATUS_CLOSED;
        } else {
            statuses[0] = DoorStatus.DOOR_STATUS_EXECUTING;
        }
        data.setDoorStatusList(statuses);
        data.setDoorStatusCount(1);
    }
}
