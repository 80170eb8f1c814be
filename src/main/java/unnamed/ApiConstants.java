/*
 * Holds a mutable server base address, null until assigned, and the fixed request paths used with
 * it.
 */
package unnamed;

public class ApiConstants {

    /**
     * 服务器地址
     */
    public static String baseUrl;
    // ************** URL路径 **************
    // 设备注册
    public static final String REGISTER_PATH = "/device/register";
    // 更新检查
    public static final String UPGRADE_CHECK_PATH = "/api/device/upgrade/check";
}
