/*
 * Names each kind of request sent to a serial board; a request carries its type. While the port is
 * busy, SerialBoardController queues the four status-read types separately from the others, and
 * these read types are sent only after every other queued command has gone out.
 */
package unnamed;

public enum CommandType {

    /**
     * 检查硬件状态
     */
    COMMAND_CHECK_HARDWARE,

    /**
     * 控制单个柜门格子开门或关门
     */
    COMMAND_CONTROL_DOOR,

    /**
     * 控制全部柜门格子开门
     */
    COMMAND_CONTROL_ALL_DOOR,

    /**
     * 控制单个柜门格子照明灯光亮灭
     */
    COMMAND_CONTROL_LIGHT,

    /**
     * 控制全部柜门格子照明灯光亮灭
     */
    COMMAND_CONTROL_ALL_LIGHT,

    /**
     * 控制单个柜门格子紫外线消毒灯光亮灭
     */
    COMMAND_CONTROL_DISINFECT_LIGHT,

    /**
     * 控制全部柜门格子紫外线消毒灯光亮灭
     */
    COMMAND_CONTROL_ALL_DISINFECT_LIGHT,

    /**
     * 控制单个柜门格子底色灯光亮灭
     */
    COMMAND_CONTROL_BACKGROUND_LIGHT,

    /**
     * 控制全部柜门格子底色灯光亮灭
     */
    COMMAND_CONTROL_ALL_BACKGROUND_LIGHT,

    /**
     * 控制单个柜门格子加热
     */
    COMMAND_CONTROL_HEATING,

    /**
     * 控制全部柜门格子加热
     */
    COMMAND_CONTROL_ALL_HEATING,

    /**
     * 控制单个柜门格子制冷
     */
    COMMAND_CONTROL_FREEZING,

    /**
     * 控制全部柜门格子制冷
     */
    COMMAND_CONTROL_ALL_FREEZING,

    /**
     * 读取单个柜门格子状态
     */
    COMMAND_READ_DOOR_STATUS,

    /**
     * 读取全部柜门格子状态
     */
    COMMAND_READ_ALL_DOOR_STATUS,

    /**
     * 读取单个柜门格子货物状态
     */
    COMMAND_READ_GOODS_STATUS,

    /**
     * 读取全部柜门格子货物状态
     */
    COMMAND_READ_ALL_GOODS_STATUS,

    /**
     * 单格多命令
     */
    COMMAND_SINGLE_CELL_MULTI_COMMAND,

    /**
     * 设置柜门格子数量命令
     */
    COMMAND_SET_BOARD_CELL_COUNT,

}
