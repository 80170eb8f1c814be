package unnamed;

import java.io.Serializable;

/**
 * Serializable pair of start and end cell numbers. Both default to 0 and nothing checks that start
 * ≤ end.
 */
public class CellRange implements Serializable {
    /**
     * 起始格子号。
     */
    private int start;

    /**
     * 结束格子号。
     */
    private int end;

    /**
     * 起始格子号。
     * @return 起始格子号。
     */
    public int getStart() {
        return start;
    }

    /**
     * 起始格子号。
     * @param start 起始格子号。
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * 结束格子号。
     * @return 结束格子号。
     */
    public int getEnd() {
        return end;
    }

    /**
     * 结束格子号。
     * @param end 结束格子号。
     */
    public void setEnd(int end) {
        this.end = end;
    }
}
