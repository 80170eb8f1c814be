/*
 * Drives cell control boards over a serial port with fixed eight-byte frames: board number, a
 * function byte (0x03 for reads, 0x06 for writes), a two-byte start field, a two-byte length field
 * and a two-byte check code from crcBytes over the first six bytes. The constructor sends one
 * cell-count write per configured board. Each reply to that write, or each cell-count timeout,
 * raises acknowledgedBoards, and the board check starts once that count reaches the number of
 * boards. Responses arrive in sendRequest, which sends read and check answers to
 * parseStatusResponse. That method validates length, check code and function byte, splits the
 * payload into six-byte cell groups and updates onlineCellNos using cell numbers that run across
 * all boards.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.BoardType;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SingleCellCommand;

/**
 * 格子控制板的串口协议
 */
public class CellBoardProtocol extends SerialBoardController {
    private final String tag = CellBoardProtocol.class.getName();
    // 成功接收到指令的格子序保存
    private List<Integer> onlineCellNos = new ArrayList<>();
    /**
     * Counts boards whose cell count was acknowledged or timed out; this class only ever
     * increments it.
     */
    private int acknowledgedBoards = 0;

    public CellBoardProtocol(RequestCallback callback, String portName, int baudRate, List<BoardInfo> boards) {
        super(callback, portName, baudRate, boards);
        // Sends one cell-count write per configured board, in list order; the fields above are
        // already initialised here because the constructor body runs after field initialisers.
        for (BoardInfo board : boards) {
            registerBoard(board.getBoardNo(), board.getCellCount());
        }
    }

    @Override
    protected int getCheckNextDelay() {
        return 30;
    }

    @Override
    protected int getSendTimeout() {
        return 300;
    }

    /**
     * The check is not started on start-up; acknowledgeBoard starts it after the cell
     * counts are set.
     */
    @Override
    protected boolean isAutoCheckOnStart() {
        return false;
    }

    /**
     * Returns the live list of online cell numbers, not board numbers, that parseStatusResponse
     * edits, so callers see its later changes.
     */
    @Override
    public List<Integer> getOnlineBoards() {
        return onlineCellNos;
    }

    @Override
    protected void checkBoard(int boardNo) {
        // A probe object with only the board number and type set finds the configured board
        // through contains and indexOf, so the match rests on BoardInfo's equality; an unknown
        // board number sends nothing.
        BoardInfo board = new BoardInfo();
        board.setBoardNo(boardNo);
        board.setBoardType(BoardType.BOARD_TYPE_ALL_FUNCTION);
        List<BoardInfo> boards = getBoards();
        if (boards.contains(board)) {
            int index = boards.indexOf(board);
            int count = boards.get(index).getCellCount();
            // Checks every cell of the board from start 0 with length cellCount * 3, three values
            // per cell, so 8 cells give length 24; cell number 1 makes parseStatusResponse number
            // the results from the board's first cell.
            buildCommand(boardNo, true, 0x0001, 0x0000, count * 3, CommandType.COMMAND_CHECK_HARDWARE);
        }
    }

    /**
     * The bytes are filled in order because the check code covers bytes 0 to 5 and must be
     * computed after them; (byte) keeps only the low 8 bits of boardNo. The created request
     * carries cellNo and type, which the response handlers later read back.
     */
    private SerialPortRequestData buildCommand(int boardNo, boolean isQuery, int cellNo, int start, int length, CommandType type) {
        byte[] sendData = new byte[8];
        sendData[0] = (byte) boardNo;
        sendData[1] = isQuery ? (byte) 0x03 : (byte) 0x06;
        byte[] startBytes = toBytes(start, true);
        sendData[2] = startBytes[0];
        sendData[3] = startBytes[1];
        byte[] lengthBytes = toBytes(length, true);
        sendData[4] = lengthBytes[0];
        sendData[5] = lengthBytes[1];
        byte[] checkCode = crcBytes(sendData, 6, false);
        sendData[6] = checkCode[0];
        sendData[7] = checkCode[1];
        return createRequest(sendData, boardNo, cellNo, type);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Reads a single cell: start is the zero-based cellNo - 1 and length 3 covers that cell's
        // three values, so cell 5 reads from start 4.
        return buildCommand(boardNo, true, cellNo, cellNo - 1, 3, CommandType.COMMAND_READ_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readGoodsStatus(int boardNo, int cellNo, int cellCount) {
        // Reads cellCount cells beginning at cellNo, so cell 3 with cellCount 4 gives start 2 and
        // length 12.
        return buildCommand(boardNo, true, cellNo, cellNo - 1, cellCount * 3, CommandType.COMMAND_READ_ALL_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int cellNo) {
        return null;
    }

    @Override
    public SerialPortRequestData readAllGoodsStatus(int boardNo, int cellNo, int goodsCount) {
        return null;
    }

    @Override
    public SerialPortRequestData controlDoor(int boardNo, int cellNo, boolean isOpen) {
        // Write frames carry the action code in the start field and the cell number in the length
        // field; the other control methods below that build a frame follow the same pattern.
        int value = isOpen ? 0x0008 : 0x0009;
        return buildCommand(boardNo, false, cellNo, value, cellNo, CommandType.COMMAND_CONTROL_HEATING);
    }

    @Override
    public SerialPortRequestData controlCellDoor(int boardNo, int cellNo, int goodsNo, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData controlAllDoor(int boardNo, int cellNo, boolean isOpen) {
        int value = isOpen ? 0x0005 : 0x0005;
        return buildCommand(boardNo, false, cellNo, value, cellNo, CommandType.COMMAND_CONTROL_DOOR);
    }

    @Override
    public SerialPortRequestData controlAllDoorCells(int boardNo, int cellNo, int goodsCount, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        int value = isOpen ? 0x0001 : 0x0006;
        return buildCommand(boardNo, false, cellNo, value, cellNo, CommandType.COMMAND_CONTROL_LIGHT);
    }

    @Override
    public SerialPortRequestData controlCellLight(int boardNo, int cellNo, int goodsNo, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData controlAllLight(int boardNo, int cellNo, int goodsCount, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        int value = isOpen ? 0x0002 : 0x0007;
        return buildCommand(boardNo, false, cellNo, value, cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
    }

    @Override
    public SerialPortRequestData controlFreezing(int boardNo, int cellNo, boolean isOpen) {
        int value = isOpen ? 0x0003 : 0x0004;
        return buildCommand(boardNo, false, cellNo, value, cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
    }

    @Override
    public SerialPortRequestData controlCellFreezing(int boardNo, int cellNo, int goodsCount, boolean isOpen) {
        return null;
    }

    @Override
    public SerialPortRequestData sendSingleCellCommand(int boardNo, int cellNo, SingleCellCommand cell) {
        return null;
    }

    /**
     * Writes cellCount to register 0x000a, and cellCount is also passed as the request's cell
     * number.
     */
    private void registerBoard(int boardNo, int cellCount) {
        int registerCellNo = 0x000a;
        buildCommand(boardNo, false, cellCount, registerCellNo, cellCount, CommandType.COMMAND_SET_BOARD_CELL_COUNT);
    }

    @Override
    public void sendRequest(SerialPortRequestData data) {
        // Success is preset to true and only the parse paths can clear it, so every other command
        // type, including the control writes, ends as successful without its response being
        // inspected.
        data.setSuccess(true);
        switch (data.getCommand()) {
            case COMMAND_READ_DOOR_STATUS:
            case COMMAND_READ_ALL_DOOR_STATUS:
                parseStatusResponse(data, false);
                break;
            case COMMAND_SET_BOARD_CELL_COUNT:
                // A cell-count reply counts as an acknowledgement without its bytes being checked.
                acknowledgeBoard();
                break;
            case COMMAND_CHECK_HARDWARE:
                parseStatusResponse(data, true);
                break;
        }
    }

    private void acknowledgeBoard() {
        // With two boards, the first acknowledgement leaves the count at 1 and the second reaches
        // 2 and starts the check; because the test is >=, each further acknowledgement calls
        // startBoardCheck again.
        acknowledgedBoards++;
        if (acknowledgedBoards >= getBoards().size()) {
            // 所有控制板的格子数设置完成之后，开始检测。
            startBoardCheck();
        }
    }

    @Override
    protected void onCellCountTimeout() {
        // A board that never answers its cell-count write still counts, so one silent board cannot
        // hold back the check.
        acknowledgeBoard();
    }

    private void parseStatusResponse(SerialPortRequestData data, boolean isCheck) {
        // A frame needs three header bytes before the payload and two check bytes after it, so a
        // reply of five bytes or fewer carries no cell data.
        if (data.getReceiveDataLength() <= 5) {
            data.setSuccess(false);
            return;
        }
        // The check code is recomputed over everything but the last two bytes and compared with
        // those two bytes.
        byte[] receiveCheckCode = crcBytes(data.getReceiveData(), data.getReceiveDataLength() - 2, false);
        byte[] checkCode = new byte[2];
        checkCode[0] = data.getReceiveData()[data.getReceiveDataLength() - 2];
        checkCode[1] = data.getReceiveData()[data.getReceiveDataLength() - 1];
        if (receiveCheckCode[0] != checkCode[0] || receiveCheckCode[1] != checkCode[1]) {
            // 校验不通过
            data.setSuccess(false);
        } else {
            if (data.getReceiveData()[1] == 0x03 || data.getReceiveData()[1] == 0x06) {
                // 首先设置为成功
                data.setSuccess(true);
                // The payload drops the three header bytes and the two check bytes; an 11-byte
                // answer leaves 6 bytes, which is one cell.
                int length = data.getReceiveDataLength() - 5;
                byte[] opData = new byte[length];
                for (int i = 0; i < opData.length; i++) {
                    opData[i] = data.getReceiveData()[i + 3];
                }
                // 格子状态
                List<Integer> cellList = new ArrayList<>();
                // 门状态
                List<DoorStatus> doorStatusList = new ArrayList<>();
                // 货道光电状态
                List<GoodsStatus> goodsStatusList = new ArrayList<>();
                // Each cell uses six payload bytes as three two-byte values: online status, door
                // state where 0 means opened, and goods state where 0 means goods are present.
                for (int idx = 0; idx < opData.length; idx+=6) {
                    cellList.add(bytesToInt(opData, idx, 2, false));
                    doorStatusList.add((0 == bytesToInt(opData, idx + 2, 2, false)) ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED);
                    goodsStatusList.add(0 == bytesToInt(opData, idx + 4, 2, false) ? GoodsStatus.HAS_GOODS : GoodsStatus.DO_NOT_HAVE_GOODS);
                }

                // Global cell numbers run across boards in configured order, from the first cell
                // the request read (cell 1 for a check), e.g. with boards of 8 and 12 cells a read
                // of the second board from its cell 7 starts at 15.
                int firstCellNo = data.getCellNo();
                // If the answering board number is not configured, the loop adds every board's
                // cell count and numbering starts past the last board.
                for (BoardInfo boardInfo : this.getBoards()) {
                    if (boardInfo.getBoardNo() == data.getBoardNo()) {
                        break;
                    } else {
                        firstCellNo+=boardInfo.getCellCount();
                    }
                }
                int index = 0;
                for (Integer status : cellList) {
                    // A zero status drops the cell from onlineCellNos; remove gets an Integer
                    // object so it removes that value rather than the element at that index.
                    if (status == 0) {
                        // 没有收到数据
                        this.onlineCellNos.remove(Integer.valueOf(firstCellNo + index));
                    } else {
                        // The contains check keeps each cell number in the list at most once.
                        if (!this.onlineCellNos.contains(firstCellNo + index)) {
                            // 成功接收到数据
                            this.onlineCellNos.add(firstCellNo + index);
                        }
                    }
                    index ++;
                }

                // The lists become arrays in the same cell order, so index i of the door and goods
                // arrays belongs to the i-th cell read.
                DoorStatus[] doors = new DoorStatus[doorStatusList.size()];
                for (int i = 0; i < doorStatusList.size(); i++) {
                    doors[i] = doorStatusList.get(i);
                }
                GoodsStatus[] goods = new GoodsStatus[goodsStatusList.size()];
                for (int i = 0; i < goodsStatusList.size(); i++) {
                    goods[i] = goodsStatusList.get(i);
                }
                data.setDoorStatusCount(doors.length);
                data.setDoorStatusList(doors);
                data.setGoodsStatusCount(goods.length);
                data.setGoodsStatusList(goods);
            } else {
                // 功能码错误
                data.setSuccess(false);
            }
        }
    }

}
