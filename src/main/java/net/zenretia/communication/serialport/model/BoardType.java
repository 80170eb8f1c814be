package net.zenretia.communication.serialport.model;

/**
 * Selects the SerialPortConfig list that addBoardInfo files a board into.
 */
public enum BoardType {

    /** 锁板 */
    BOARD_TYPE_LOCK,
    /** 制热板 */
    BOARD_TYPE_HEAT,
    /** 灯板 */
    BOARD_TYPE_LIGHT,
    /** 紫外灯板 */
    BOARD_TYPE_DISINFECT_LIGHT,
    /** 背光灯板 */
    BOARD_TYPE_BACK_LIGHT,
    /** 检测板 */
    BOARD_TYPE_GOODS_DETECT,
    /** 全功能板 */
    BOARD_TYPE_ALL_FUNCTION
}
