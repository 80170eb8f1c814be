/*
 * Chooses the serial device path by comparing the board model string with one fixed model name.
 */
package unnamed;

import android.os.Build;

/**
 * 设备型号判断工具。
 */
public class DeviceModel {

    /**
     * RK3288 主板型号。
     */
    private static final String BOARD_MODEL_RK3288 = "rk3288";

    /**
     * 根据芯片型号，获取当前设备的串口地址。
     *
     * @return 设备路径。
     */
    public static String getSerialPortPath() {
        return (isNotRk3288() ? "/dev/ttyS0" : "/dev/ttyS4");
    }

    /**
     * 根据芯片型号，判断是否不是RK3288
     *
     * @return 判断结果。
     */
    public static boolean isNotRk3288() {
        // The match is exact and case-sensitive; every other model string yields true here.
        return !Build.MODEL.equals(BOARD_MODEL_RK3288);
    }

    /**
     * 根据芯片型号，判断是否RK3288
     *
     * @return 判断结果。
     */
    public static boolean isRk3288() {
        return Build.MODEL.equals(BOARD_MODEL_RK3288);
    }
}
