/*
 * Data model for one cell, holding its number and name, where equality compares cell numbers only.
 */
package unnamed;

/**
 * 格子信息
 */
public class CellInfo extends BaseModel {

    // 格子号
    private int cellNo;
    // 格子名称
    private String cellName;

    public CellInfo() {
        super();
    }

    public CellInfo(int cellNo, String cellName) {
        this.cellNo = cellNo;
        this.cellName = cellName;
    }

    /**
     * 格子号
     * @return 格子号
     */
    public int getCellNo() {
        return cellNo;
    }

    /**
     * 格子号
     * @param cellNo 格子号
     */
    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    /**
     * 格子名称
     * @return 格子名称
     */
    public String getCellName() {
        return cellName;
    }

    /**
     * 格子名称
     * @param cellName 格子名称
     */
    public void setCellName(String cellName) {
        this.cellName = cellName;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null and for any object that is not a CellInfo.
        if (!(obj instanceof CellInfo)) {
            return false;
        }
        // Names are ignored, so two cells with the same number and different names are equal.
        return ((CellInfo) obj).getCellNo() == this.getCellNo();
    }
}
