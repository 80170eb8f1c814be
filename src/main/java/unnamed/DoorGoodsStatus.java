/*
 * Tracks one door and goods reading as integer codes that enum updates translate and text getters
 * render. Door codes are 1 opened, 2 opening, 3 closed and 4 closing; goods codes are 1 present
 * and 2 absent. A new object starts closed, with no goods, two doors and a two-by-two grid.
 * countGoods works only from goodsArray and is independent of the single goods code.
 */
package unnamed;

public class DoorGoodsStatus {
    private int doorStatus = 3;
    private int goodsStatus = 2;
    /**
     * doorCount, rowCount and columnCount keep these defaults until set and are never derived from
     * goodsArray.
     */
    private int doorCount = 2;
    private int goodsCount;
    private int rowCount = 2;
    private int columnCount = 2;
    private GoodsStatus[] goodsArray;
    private boolean detecting;
    private int errorCode;
    /**
     * The start and end timestamps are only stored here; no method in this class reads or compares
     * them.
     */
    private long startTime;
    private long endTime;

    /**
     * 获取门状态。
     * @return 门状态。
     */
    public int getDoorStatus() {
        return doorStatus;
    }

    /**
     * 设置门状态。
     * @param doorStatus 门状态。
     */
    public void setDoorStatus(int doorStatus) {
        this.doorStatus = doorStatus;
    }

    /**
     * 更新门状态。
     * @param status 新状态。
     */
    public void updateDoorStatus(DoorStatus status) {
        // status must not be null, because switching on a null enum throws NullPointerException.
        switch (status) {
            case DOOR_STATUS_CLOSED:
                // 已关门
                this.setDoorStatus(3);
                break;
            case DOOR_STATUS_CLOSING:
                // 正在关门
                this.setDoorStatus(4);
                break;
            case DOOR_STATUS_OPENED:
                // 已开门
                this.setDoorStatus(1);
                break;
            case DOOR_STATUS_OPENING:
                // 正在开门
                this.setDoorStatus(2);
                break;
            case DOOR_STATUS_EXECUTING:
                // 门侦测中。
                if (this.getDoorStatus() == 1) {
                    this.setDoorStatus(4);
                } else if(this.getDoorStatus() == 3) {
                    this.setDoorStatus(2);
                }
                break;
        }
    }

    /**
     * 设置货道状态。
     * @param goodsStatus 货道状态。
     */
    public void setGoodsStatus(int goodsStatus) {
        this.goodsStatus = goodsStatus;
    }

    /**
     * 获取货道状态
     * @return 货道状态。
     */
    public int getGoodsStatus() {
        return this.goodsStatus;
    }

    /**
     * 新的货道状态更新。
     * @param status 货道状态。
     */
    public void updateGoodsStatus(GoodsStatus status) {
        // Every value other than HAS_GOODS maps to code 2, no goods.
        switch (status) {
            case HAS_GOODS:
                this.setGoodsStatus(1);
                break;
            default:
                this.setGoodsStatus(2);
                break;
        }
    }

    public String getGoodsText() {
        // Only code 1 reads as having goods; any other code, including the default 2, reads as
        // empty.
        if(this.goodsStatus == 1) {
            return "有物品";
        }

        return "无物品";
    }

    /**
     * 获取门状态。
     * @return 门状态。
     */
    public String getDoorText() {
        // Codes outside 1, 2 and 4, such as 0 or 3, all render as closed.
        if(this.doorStatus == 1) {
            return "已开门";
        } else if(this.doorStatus == 2) {
            return "正在开门";
        } else if(this.doorStatus == 4) {
            return "正在关门";
        } else {
            return "已关门";
        }
    }

    /**
     * 获取门的数量。
     * @return 门的数量。
     */
    public int getDoorCount() {
        return doorCount;
    }

    /**
     * 设置门的数量
     * @param doorCount 门的数量。
     */
    public void setDoorCount(int doorCount) {
        this.doorCount = doorCount;
    }

    /**
     * 设置货道数量。
     * @param goodsCount 货道数量。
     */
    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    /**
     * 获取货道数量。
     * @return 货道数量。
     */
    public int getGoodsCount() {
        return goodsCount;
    }

    /**
     * 获取格子行数。
     * @return 格子行数。
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * 设置行数。
     * @param rowCount 行数。
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 格子列数。
     * @return 格子列数。
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * 设置列数。
     * @param columnCount 列数。
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * 货道光电状态。
     * @return 数组列表。
     */
    public GoodsStatus[] getGoodsArray() {
        return goodsArray;
    }

    /**
     * 设置货道列表。
     * @param goodsArray 货道数组
     */
    public void setGoodsArray(GoodsStatus[] goodsArray) {
        this.goodsArray = goodsArray;
    }

    /**
     * 货道物品数量。
     * @return 数量
     */
    public int countGoods() {
        // A null array counts as zero goods rather than failing.
        if(this.goodsArray == null) {
            return 0;
        }

        int count = 0;
        // Counts only HAS_GOODS entries, skipping nulls and other statuses, so [HAS_GOODS,
        // DO_NOT_HAVE_GOODS, HAS_GOODS] gives 2.
        for(GoodsStatus status : goodsArray) {
            if(status == GoodsStatus.HAS_GOODS) {
                count++;
            }
        }
        return count;
    }

    /**
     * 设置物理检测状态。
     * @param detecting 是否正在检测。
     */
    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    /**
     * 是否正在执行物理检测。
     * @return 是否正在执行。
     */
    public boolean isDetecting() {
        return this.detecting;
    }

    /**
     * 设置异常状态代码。
     * @param errorCode 异常状态代码
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 获取异常状态代码。
     * @return 异常状态代码
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 开始传送数据的时间。
     * @return 开始传送数据的时间时间戳。
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 开始传送数据的时间。
     * @param startTime 开始传送数据的时间戳。
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 接收数据的时间。
     * @return 数据接收完毕的时间时间戳。
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 设置接收数据的时间。
     * @param endTime 接收数据的时间戳。
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
