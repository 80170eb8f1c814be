/*
 * Maps each BoardType to a Chinese display name. A constant with no case falls back to the
 * control-board name, the same text as BOARD_TYPE_ALL_FUNCTION.
 */
package net.zenretia.communication.serialport.utils;

import net.zenretia.communication.serialport.model.BoardType;

/**
 * 串口板类型工具类
 */
public class Utils {

    public static String getBoardTypeString(BoardType boardType) {
        // A null boardType makes the enum switch throw NullPointerException.
        switch (boardType) {
            case BOARD_TYPE_BACK_LIGHT:
                return "后厨灯板";
            case BOARD_TYPE_DISINFECT_LIGHT:
                return "消毒灯板";
            case BOARD_TYPE_ALL_FUNCTION:
                return "控制板";
            case BOARD_TYPE_LIGHT:
                return "照明灯板";
            case BOARD_TYPE_LOCK:
                return "锁控板";
            case BOARD_TYPE_GOODS_DETECT:
                return "物品探测板";
            case BOARD_TYPE_HEAT:
                return "加热板";
        }
        return "控制板";
    }
}
