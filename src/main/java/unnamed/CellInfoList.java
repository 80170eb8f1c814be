package unnamed;

import java.util.List;

/**
 * Wraps the cell list, which is null until setCells and is stored as given.
 */
public class CellInfoList extends BaseModel {

    // 格子列表
    private List<CellInfo> cells;

    /**
     * 格子列表
     * @return 格子列表
     */
    public List<CellInfo> getCells() {
        return cells;
    }

    /**
     * 格子列表
     * @param cells 格子列表
     */
    public void setCells(List<CellInfo> cells) {
        this.cells = cells;
    }
}
