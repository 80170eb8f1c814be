/*
 * Maps integer result codes from the server or the lock control board to ErrorCode objects that
 * carry user-facing Chinese text. The int constants are the switch labels in convertErrorCode, and
 * the ErrorCode constants are shared instances, so a known code always returns the same object;
 * codes with no match become an unknown-error result.
 */
package net.zenretia.communication.error;

import net.zenretia.communication.library.utils.StringUtils;

public class ErrorConstant {

    /**
     * The codes mix 0, 500, small negative codes, 4 and 11xxx values; each must stay distinct
     * because they are switch case labels, and a duplicate would not compile.
     */
    public final static int ERROR_SUCCESS_CODE = 0; // 请求成功
    public final static int ERROR_SERVER_ERROR_CODE = 500; // 服务器错误
    public final static int ERROR_UNKNOWN_CODE = -1; // 未知错误
    public final static int ERROR_SYSTEM_BUSY_CODE = -2; //系统繁忙
    public final static int ERROR_DEVICE_INIT_CODE = -3; //设备故障
    public final static int ERROR_LOCK_OPEN_CODE = -4; //锁未打开
    public final static int ERROR_SERIAL_PORT_INIT_CODE = -5; //锁控板串口初始化失败
    public final static int ERROR_SERIAL_PORT_TIMEOUT_CODE = -6; //锁控板串口超时
    public final static int ERROR_CELL_FULL_CODE = 11004; //餐柜已放满
    public final static int ERROR_REPEAT_PUT_CODE_CODE = 11005; //重复放码
    public final static int ERROR_ORDER_NUMBER_CODE = 4; //订单号有误
    public final static int ERROR_TAKE_CODE_CODE = 11008; // 取餐码错误
    public final static int ERROR_ORDER_FLOOR_CODE = 11010; // 此单非本楼层订单

    /**
     * Shared single instances: callers receive these same objects from convertErrorCode, not
     * copies.
     */
    public final static ErrorCode ERROR_SUCCESS = new ErrorCode(ERROR_SUCCESS_CODE, "请求成功"); // 请求成功
    public final static ErrorCode ERROR_UNKNOWN = new ErrorCode(ERROR_UNKNOWN_CODE, "未知错误，请联系管理员"); // 未知错误
    public final static ErrorCode ERROR_SYSTEM_BUSY = new ErrorCode(ERROR_SYSTEM_BUSY_CODE, "系统繁忙"); //系统繁忙
    public final static ErrorCode ERROR_DEVICE_INIT = new ErrorCode(ERROR_DEVICE_INIT_CODE, "设备故障或初始化失败"); //设备故障
    public final static ErrorCode ERROR_LOCK_OPEN = new ErrorCode(ERROR_LOCK_OPEN_CODE, "锁未打开"); //锁未打开
    public final static ErrorCode ERROR_SERIAL_PORT_INIT = new ErrorCode(ERROR_SERIAL_PORT_INIT_CODE, "锁控板未连接或发生故障"); //锁控板串口初始化
    public final static ErrorCode ERROR_SERIAL_PORT_TIMEOUT = new ErrorCode(ERROR_SERIAL_PORT_TIMEOUT_CODE, "锁控板请求超时"); //锁控板串口超时
    public final static ErrorCode ERROR_SERVER_ERROR = new ErrorCode(ERROR_SERVER_ERROR_CODE, "服务器错误，请稍候再试"); // 服务器错误
    public final static ErrorCode ERROR_CELL_FULL = new ErrorCode(ERROR_CELL_FULL_CODE, "餐柜已放满"); // 餐柜已放满
    public final static ErrorCode ERROR_REPEAT_PUT_CODE = new ErrorCode(ERROR_REPEAT_PUT_CODE_CODE, "请勿重复扫码"); // 重复放码
    public final static ErrorCode ERROR_ORDER_NUMBER = new ErrorCode(ERROR_ORDER_NUMBER_CODE, "订单号有误，请重新输入"); // 订单号有误
    public final static ErrorCode ERROR_TAKE_CODE = new ErrorCode(ERROR_TAKE_CODE_CODE, "取餐码错误，请重新输入"); // 取餐码错误
    public final static ErrorCode ERROR_ORDER_FLOOR = new ErrorCode(ERROR_ORDER_FLOOR_CODE, "此单非本楼层订单"); // 非此楼层订单

    /**
     * Resolves a code by exact match only; for matched codes the message argument is ignored and
     * the stock text is used.
     */
    public static ErrorCode convertErrorCode(int errorCode, String message) {
        ErrorCode result;

        switch (errorCode) {
            case ERROR_SUCCESS_CODE:
                result = ERROR_SUCCESS;
                break;
            case ERROR_SERVER_ERROR_CODE:
                result = ERROR_SERVER_ERROR;
                break;
            case ERROR_SYSTEM_BUSY_CODE:
                result = ERROR_SYSTEM_BUSY;
                break;
            case ERROR_DEVICE_INIT_CODE:
                result = ERROR_DEVICE_INIT;
                break;
            case ERROR_LOCK_OPEN_CODE:
                result = ERROR_LOCK_OPEN;
                break;
            case ERROR_SERIAL_PORT_TIMEOUT_CODE:
                result = ERROR_SERIAL_PORT_TIMEOUT;
                break;
            case ERROR_SERIAL_PORT_INIT_CODE:
                result = ERROR_SERIAL_PORT_INIT;
                break;
            case ERROR_CELL_FULL_CODE:
                result = ERROR_CELL_FULL;
                break;
            case ERROR_REPEAT_PUT_CODE_CODE:
                result = ERROR_REPEAT_PUT_CODE;
                break;
            case ERROR_ORDER_NUMBER_CODE:
                result = ERROR_ORDER_NUMBER;
                break;
            case ERROR_TAKE_CODE_CODE:
                result = ERROR_TAKE_CODE;
                break;
            case ERROR_ORDER_FLOOR_CODE:
                result = ERROR_ORDER_FLOOR;
                break;
            // Also reached by -1 itself, because ERROR_UNKNOWN_CODE has no case of its own; every
            // unmatched code is reported as -1.
            default:
                // convertErrorCode(999, "timeout") returns a new ErrorCode(-1, "timeout"), while
                // an empty message gives the shared ERROR_UNKNOWN with its stock text.
                if(StringUtils.isNotEmpty(message)) {
                    result = new ErrorCode(ERROR_UNKNOWN_CODE, message);
                } else {
                    result = ERROR_UNKNOWN;
                }

                break;
        }

        return result;
    }
}
