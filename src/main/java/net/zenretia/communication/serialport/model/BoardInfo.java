/*
 * Serializable description of one board: its type, its board number and the number of cells it
 * drives. Equality compares only type and board number, so two entries for the same board with
 * different cell counts are equal; SerialPortConfig.deleteBoardInfo relies on this when it removes
 * boards from its lists.
 */
package net.zenretia.communication.serialport.model;

import java.io.Serializable;

public class BoardInfo implements Serializable {
    private BoardType boardType;
    private int boardNo;
    private int cellCount;

    /**
     * Leaves boardType null and both numbers at zero until the setters run.
     */
    public BoardInfo() {

    }

    public BoardInfo(BoardType boardType, int boardNo, int cellCount) {
        this.boardType = boardType;
        this.boardNo = boardNo;
        this.cellCount = cellCount;
    }

    public BoardType getBoardType() {
        return boardType;
    }

    public void setBoardType(BoardType boardType) {
        this.boardType = boardType;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    @Override
    public boolean equals(final Object obj) {
        // instanceof also rejects null, so equals(null) returns false instead of throwing.
        if (!(obj instanceof BoardInfo)) {
            return false;
        }
        BoardInfo boardInfo = (BoardInfo) obj;
        return boardInfo.getBoardType() == getBoardType()
                && boardInfo.getBoardNo() == getBoardNo();
    }

    @Override
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("board typy = " + boardType);
        stringBuilder.append(" ");
        stringBuilder.append("board no = " + boardNo);
        stringBuilder.append(" ");
        stringBuilder.append("cell no = " + cellCount);
        return stringBuilder.toString();
    }
}
