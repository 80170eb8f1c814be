/*
 * Holds the machine's board layout and converts between global cell numbers and board-local
 * addresses. Boards live either in one combined list (all-function boards, or the boards flattened
 * from per-port configs) or in separate lists per board type. The counting and lookup methods
 * check the combined list first and fall back to the per-type lists only when it is null or empty.
 * While per-port configs are present, cell numbering follows their start numbers, and several
 * conversions skip the board lists altogether. addBoardInfo and deleteBoardInfo route a board to
 * the list for its type, which needs the lists that reset, called by the constructor, creates.
 */
package net.zenretia.communication.serialport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.CellRange;
import unnamed.CommandType;

public class SerialPortConfig implements Serializable {

    private List<BoardInfo> lockBoardList;
    private List<BoardInfo> lightBoardList;
    private List<BoardInfo> backLightBoardList;
    private List<BoardInfo> disinfectLightBoardList;
    private List<BoardInfo> heatingBoardList;
    /**
     * The combined list; once it is non-empty, the counting and lookup methods ignore every
     * per-type list.
     */
    private List<BoardInfo> boardInfoList;
    /**
     * Per-port configs; while non-empty, convertCellIndexToCellNo, calculateCellNo and
     * convertCellNoToBoardCellNo use them instead of the board lists.
     */
    private List<SerialPortServiceConfig> serialPortServiceConfigList;

    /**
     * reset creates an empty list for each board type so that addBoardInfo can add without null
     * checks; serialPortServiceConfigList stays null.
     */
    public SerialPortConfig() {
        reset();
    }

    public List<BoardInfo> getLockBoardList() {
        return lockBoardList;
    }

    /**
     * The list setters store the caller's list as it is, null included; the counting and lookup
     * methods treat null as empty, but addBoardInfo and deleteBoardInfo dereference the lists
     * directly and need them non-null.
     */
    public void setLockBoardList(List<BoardInfo> lockBoardList) {
        this.lockBoardList = lockBoardList;
    }

    public List<BoardInfo> getLightBoardList() {
        return lightBoardList;
    }

    public void setLightBoardList(List<BoardInfo> lightBoardList) {
        this.lightBoardList = lightBoardList;
    }

    public List<BoardInfo> getBackLightBoardList() {
        return backLightBoardList;
    }

    public void setBackLightBoardList(List<BoardInfo> backLightBoardList) {
        this.backLightBoardList = backLightBoardList;
    }

    public List<BoardInfo> getDisinfectLightBoardList() {
        return disinfectLightBoardList;
    }

    public void setDisinfectLightBoardList(
            List<BoardInfo> disinfectLightBoardList) {
        this.disinfectLightBoardList = disinfectLightBoardList;
    }

    public void setHeatingBoardList(List<BoardInfo> heatingBoardList) {
        this.heatingBoardList = heatingBoardList;
    }

    public List<BoardInfo> getHeatingBoardList() {
        return heatingBoardList;
    }

    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    public void setBoardInfoList(List<BoardInfo> boardInfoList) {
        this.boardInfoList = boardInfoList;
    }

    /**
     * 获取所有板块数量
     */
    public int getBoardCount() {
        // A non-empty combined list decides the count outright; otherwise the per-type sizes are
        // summed, so 2 lock boards plus 1 light board give 3.
        if (boardInfoList != null && boardInfoList.size() != 0) {
            return boardInfoList.size();
        }
        int boardCount = 0;
        if (lockBoardList != null) {
            boardCount += lockBoardList.size();
        }
        if (lightBoardList != null) {
            boardCount += lightBoardList.size();
        }
        if (backLightBoardList != null) {
            boardCount += backLightBoardList.size();
        }
        if (disinfectLightBoardList != null) {
            boardCount += disinfectLightBoardList.size();
        }
        if (heatingBoardList != null) {
            boardCount += heatingBoardList.size();
        }
        return boardCount;
    }

    /**
     * Sums the cell counts of a list that must not be null; an empty list gives 0.
     */
    private int getBoardCellCount(final List<BoardInfo> boardInfoList) {
        int cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            cellCount += boardInfo.getCellCount();
        }
        return cellCount;
    }

    /**
     * 获取货道总数
     */
    public int getCellCount() {
        if (boardInfoList != null && boardInfoList.size() != 0) {
            int cellCount = 0;
            for (BoardInfo boardInfo : boardInfoList) {
                cellCount += boardInfo.getCellCount();
            }
            return cellCount;
        }

        // Unlike getBoardCount, this fallback does not add the per-type lists together: it returns
        // the cell total of the first non-empty list in the order lock, light, back light,
        // disinfect light, heating. With lock boards of 8 and 8 cells and a light board of 16, the
        // result is 16, taken from the lock list alone.
        if (lockBoardList != null && lockBoardList.size() != 0) {
            return getBoardCellCount(lockBoardList);
        }

        if (lightBoardList != null && lightBoardList.size() != 0) {
            return getBoardCellCount(lightBoardList);
        }

        if (backLightBoardList != null && backLightBoardList.size() != 0) {
            return getBoardCellCount(backLightBoardList);
        }

        if (disinfectLightBoardList != null
                && disinfectLightBoardList.size() != 0) {
            return getBoardCellCount(disinfectLightBoardList);
        }

        if (heatingBoardList != null && heatingBoardList.size() != 0) {
            return getBoardCellCount(heatingBoardList);
        }

        return 0;
    }

    /**
     * 在配置文件中计算货道的索引
     */
    private int calculateCellIndexInBoardList(
            final List<BoardInfo> boardInfoList, final int boardNo,
            final int cellNo) {
        // Walks the boards in list order, adding the cell count of each board it passes, then adds
        // the 1-based cellNo minus one on the matching board. With board 1 (10 cells) and board 2
        // (8 cells), board 2 cell 3 gives 10 + 3 - 1 = 12. Returns -1 when no board has that
        // number; cellNo is not checked against the board's cell count.
        int cellIndex = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardInfo.getBoardNo() == boardNo) {
                cellIndex += cellNo;
                cellIndex -= 1;
                return cellIndex;
            }
            cellIndex += boardInfo.getCellCount();
        }
        return -1;
    }

    /**
     * 计算货道号
     */
    public int convertCellIndexToCellNo(final int cellNo) {
        // With per-port configs, the 0-based index (passed as cellNo) is matched to the port whose
        // block of cellCount indexes contains it, with the blocks laid end to end in list order,
        // and becomes that port's startCellNo plus the offset. For ports of 10 cells starting at 1
        // and 20 cells starting at 101, index 12 falls in the second block (10 to 29) and gives
        // 101 + 2 = 103. An index outside every block yields 1.
        if (serialPortServiceConfigList != null
                && serialPortServiceConfigList.size() > 0) {
            int cellIndex = cellNo;
            int startCellNo = 0;
            for (SerialPortServiceConfig serialPortServiceConfig : serialPortServiceConfigList) {
                if (cellIndex >= startCellNo && cellIndex < startCellNo + serialPortServiceConfig.getCellCount()) {
                    return serialPortServiceConfig.getStartCellNo()
                            + (cellIndex - startCellNo);
                }
                startCellNo += serialPortServiceConfig.getCellCount();
            }

            return 1;
        } else {
            // Without ports, the cell number is simply the index plus one.
            return cellNo + 1;
        }
    }

    /**
     * 计算货道号，多串口配置时直接返回板号
     */
    public int calculateCellNo(final int boardNo, final int cellNo) {
        // With per-port configs, the board number is returned unchanged and cellNo is ignored;
        // otherwise the result is calculateCellIndex plus one, so with boards of 10 and then 8
        // cells, board 2 cell 3 gives 13.
        if (serialPortServiceConfigList != null
                && serialPortServiceConfigList.size() > 0) {
            return boardNo;
        } else {
            return calculateCellIndex(boardNo, cellNo) + 1;
        }
    }

    /**
     * 计算货道索引号
     * @param boardNo
     *            板no
     * @param cellNo
     *            货道号
     * @return 货道索引号【货道号-1】
     */
    public int calculateCellIndex(final int boardNo, final int cellNo) {
        // index starts at 0 and is also the result when no list is searched.
        int index = 0;
        // With a non-empty combined list, only that list is searched, and an unknown board maps to
        // index 0.
        if (boardInfoList != null && boardInfoList.size() != 0) {
            index = calculateCellIndexInBoardList(boardInfoList, boardNo,
                    cellNo);
            if (index == -1) {
                index = 0;
            }
            return index;
        }

        // Otherwise each per-type list is searched in turn and the first hit wins; offsets restart
        // at 0 in every list, so cell 1 of the first lock board and cell 1 of the first light
        // board both give 0.
        if (lockBoardList != null && lockBoardList.size() != 0) {
            index = calculateCellIndexInBoardList(lockBoardList, boardNo,
                    cellNo);
            if (index != -1) {
                return index;
            }
        }
        if (lightBoardList != null && lightBoardList.size() != 0) {
            index = calculateCellIndexInBoardList(lightBoardList, boardNo,
                    cellNo);
            if (index != -1) {
                return index;
            }
        }
        if (backLightBoardList != null && backLightBoardList.size() != 0) {
            index = calculateCellIndexInBoardList(backLightBoardList, boardNo,
                    cellNo);
            if (index != -1) {
                return index;
            }
        }
        if (disinfectLightBoardList != null
                && disinfectLightBoardList.size() != 0) {
            index = calculateCellIndexInBoardList(disinfectLightBoardList,
                    boardNo, cellNo);
            if (index != -1) {
                return index;
            }
        }

        if (heatingBoardList != null && heatingBoardList.size() != 0) {
            index = calculateCellIndexInBoardList(heatingBoardList, boardNo,
                    cellNo);
            if (index != -1) {
                return index;
            }
        }
        // When no list knows the board, index holds the -1 from the last search that ran, or 0 if
        // every per-type list was empty.
        return index;
    }

    /**
     * 将货道索引号转换成板号和货道号
     */
    private void convertCellNoToBoardCellNo(final CellRange cellRange,
                                            final List<BoardInfo> boardInfoList, final int index) {
        // Turns a 0-based index into a board number, stored in start, and a 1-based cell on that
        // board, stored in end, by moving currentIndex past each board's cells until index falls
        // below it. With boards 1 (10 cells) and 2 (8 cells), index 12 passes board 1 at 10 and
        // falls inside board 2, which ends at 18, so start = 2 and end = 12 - 10 + 1 = 3. An index
        // past the last board leaves cellRange unchanged.
        int currentIndex = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            int tmpCellNo = currentIndex;
            currentIndex += boardInfo.getCellCount();
            if (index < currentIndex) {
                cellRange.setStart(boardInfo.getBoardNo());
                cellRange.setEnd(index - tmpCellNo + 1);
                return;
            }
        }
    }

    /**
     * 将货道号转换成板号和板内货道号
     */
    public CellRange convertCellNoToBoardCellNo(final int cellNo,
            final CommandType commandType) {

        // These 1/1 defaults are returned whenever no branch below finds a board covering the
        // cell.
        CellRange cellRange = new CellRange();
        cellRange.setEnd(1);
        cellRange.setStart(1);

        // cellNo is 1-based, while the helper works with 0-based indexes.
        int cellIndex = cellNo - 1;

        if (serialPortServiceConfigList != null
                && serialPortServiceConfigList.size() > 0) {
            // With per-port configs, start receives the cell number itself and end stays 1; no
            // board lookup takes place.
            cellRange.setStart(cellIndex + 1);
            cellRange.setEnd(1);
        } else if (boardInfoList != null && boardInfoList.size() != 0) {
            convertCellNoToBoardCellNo(cellRange, boardInfoList, cellIndex);
        } else {

            // The per-type list is chosen by command: door status reads and door control use lock
            // boards, the three light commands and heating use their own lists, and any other
            // command keeps the 1/1 default. commandType must not be null here, because a switch
            // on a null enum throws NullPointerException.
            switch (commandType) {
            case COMMAND_READ_DOOR_STATUS:
            case COMMAND_CONTROL_DOOR: {
                if (lockBoardList != null && lockBoardList.size() != 0) {
                    convertCellNoToBoardCellNo(cellRange, lockBoardList,
                            cellIndex);
                }
                break;
            }
            case COMMAND_CONTROL_BACKGROUND_LIGHT: {
                if (backLightBoardList != null
                        && backLightBoardList.size() != 0) {
                    convertCellNoToBoardCellNo(cellRange, backLightBoardList,
                            cellIndex);
                }
                break;
            }
            case COMMAND_CONTROL_LIGHT: {
                if (lightBoardList != null && lightBoardList.size() != 0) {
                    convertCellNoToBoardCellNo(cellRange, lightBoardList,
                            cellIndex);
                }
                break;
            }
            case COMMAND_CONTROL_DISINFECT_LIGHT: {
                if (disinfectLightBoardList != null
                        && disinfectLightBoardList.size() != 0) {
                    convertCellNoToBoardCellNo(cellRange,
                            disinfectLightBoardList, cellIndex);
                }
                break;
            }
            case COMMAND_CONTROL_HEATING: {
                if (heatingBoardList != null && heatingBoardList.size() != 0) {
                    convertCellNoToBoardCellNo(cellRange, heatingBoardList,
                            cellIndex);
                }
                break;
            }
            default:
                break;
            }
        }
        return cellRange;
    }

    private BoardInfo getBoardInfoByBoardNo(final List<BoardInfo> boardInfoList,
            final int boardNo) {
        // Returns the first board with that number, or null when none has it.
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardNo == boardInfo.getBoardNo()) {
                return boardInfo;
            }
        }
        return null;
    }

    public int getBoardCellCountByBoardNo(int boardNo) {
        // A non-empty combined list is the only one searched; otherwise the per-type lists are
        // searched in the order lock, light, back light, disinfect light, heating, and the first
        // match's cell count is returned. A result of 0 means no board matched, or the matching
        // board has 0 cells.
        if (boardInfoList != null && boardInfoList.size() != 0) {
            BoardInfo boardInfo = getBoardInfoByBoardNo(boardInfoList, boardNo);
            if (boardInfo != null) {
                return boardInfo.getCellCount();
            }
        } else {
            if (lockBoardList != null && lockBoardList.size() != 0) {
                BoardInfo boardInfo = getBoardInfoByBoardNo(lockBoardList,
                        boardNo);
                if (boardInfo != null) {
                    return boardInfo.getCellCount();
                }
            }

            if (lightBoardList != null && lightBoardList.size() != 0) {
                BoardInfo boardInfo = getBoardInfoByBoardNo(lightBoardList,
                        boardNo);
                if (boardInfo != null) {
                    return boardInfo.getCellCount();
                }
            }

            if (backLightBoardList != null && backLightBoardList.size() != 0) {
                BoardInfo boardInfo = getBoardInfoByBoardNo(backLightBoardList,
                        boardNo);
                if (boardInfo != null) {
                    return boardInfo.getCellCount();
                }
            }

            if (disinfectLightBoardList != null
                    && disinfectLightBoardList.size() != 0) {
                BoardInfo boardInfo = getBoardInfoByBoardNo(
                        disinfectLightBoardList, boardNo);
                if (boardInfo != null) {
                    return boardInfo.getCellCount();
                }
            }

            if (heatingBoardList != null && heatingBoardList.size() != 0) {
                BoardInfo boardInfo = getBoardInfoByBoardNo(heatingBoardList,
                        boardNo);
                if (boardInfo != null) {
                    return boardInfo.getCellCount();
                }
            }
        }

        return 0;
    }

    public void reset() {
        // Clearing before replacing also empties any list that a caller still holds, since the
        // getters return the live lists and the setters store the caller's own.
        if (lockBoardList != null) {
            lockBoardList.clear();
        }
        lockBoardList = new ArrayList<>();

        if (lightBoardList != null) {
            lightBoardList.clear();
        }
        lightBoardList = new ArrayList<>();

        if (backLightBoardList != null) {
            backLightBoardList.clear();
        }
        backLightBoardList = new ArrayList<>();

        if (disinfectLightBoardList != null) {
            disinfectLightBoardList.clear();
        }
        disinfectLightBoardList = new ArrayList<>();

        if (heatingBoardList != null) {
            heatingBoardList.clear();
        }
        heatingBoardList = new ArrayList<>();

        if (boardInfoList != null) {
            boardInfoList.clear();
        }
        boardInfoList = new ArrayList<>();

        // The per-port list is only cleared, not replaced, so it stays null if it was never set.
        if (serialPortServiceConfigList != null) {
            serialPortServiceConfigList.clear();
        }

    }

    public void addBoardInfo(final BoardInfo boardInfo) {
        // Each type is matched with == and goes to a single list; BOARD_TYPE_GOODS_DETECT and a
        // null type match no branch, so such boards are not stored. No duplicate check is made, so
        // adding an equal board twice keeps both entries.
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_ALL_FUNCTION) {
            boardInfoList.add(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_LOCK) {
            lockBoardList.add(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_LIGHT) {
            lightBoardList.add(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_BACK_LIGHT) {
            backLightBoardList.add(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_DISINFECT_LIGHT) {
            disinfectLightBoardList.add(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_HEAT) {
            heatingBoardList.add(boardInfo);
        }
    }

    /**
     * Removal goes through BoardInfo.equals, so the first entry with the same type and board
     * number is removed whatever its cell count; any further equal entries stay.
     */
    public void deleteBoardInfo(final BoardInfo boardInfo) {
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_ALL_FUNCTION) {
            boardInfoList.remove(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_LOCK) {
            lockBoardList.remove(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_LIGHT) {
            lightBoardList.remove(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_BACK_LIGHT) {
            backLightBoardList.remove(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_DISINFECT_LIGHT) {
            disinfectLightBoardList.remove(boardInfo);
        }
        if (boardInfo.getBoardType() == BoardType.BOARD_TYPE_HEAT) {
            heatingBoardList.remove(boardInfo);
        }
    }

    public List<BoardInfo> getAllBoardInfoList() {
        // A non-empty combined list is returned as the live field, so changes to the result change
        // this config.
        if (boardInfoList != null && boardInfoList.size() > 0) {
            return boardInfoList;
        }

        // This local variable shadows the field, so the field is not touched; the new list is
        // built in the order lock, light, disinfect light, back light, heating, which places
        // disinfect light before back light, unlike the lookup methods.
        List<BoardInfo> boardInfoList = new ArrayList<>();

        if (lockBoardList != null) {
            boardInfoList.addAll(lockBoardList);
        }

        if (lightBoardList != null) {
            boardInfoList.addAll(lightBoardList);
        }

        if (disinfectLightBoardList != null) {
            boardInfoList.addAll(disinfectLightBoardList);
        }

        if (backLightBoardList != null) {
            boardInfoList.addAll(backLightBoardList);
        }

        if (heatingBoardList != null) {
            boardInfoList.addAll(heatingBoardList);
        }

        return boardInfoList;
    }

    public void setSerialPortServiceConfigList(
            List<SerialPortServiceConfig> serialPortServiceConfigList) {
        // Storing the per-port list also rebuilds the combined list from each port's boards in
        // list order, replacing what boardInfoList held. The argument must be non-null and every
        // port must have its board list set, because the loop and addAll dereference both.
        this.serialPortServiceConfigList = serialPortServiceConfigList;

        boardInfoList = new ArrayList<>();
        for (SerialPortServiceConfig serialPortServiceConfig : serialPortServiceConfigList) {
            boardInfoList.addAll(serialPortServiceConfig.getBoardInfoList());
        }
    }

    public List<SerialPortServiceConfig> getSerialPortServiceConfigList() {
        return serialPortServiceConfigList;
    }
}
