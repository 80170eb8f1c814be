/*
 * Sends device registration and upgrade-check requests as JSON bodies to absolute addresses,
 * bypassing the server base address that the parent class would otherwise prepend.
 */
package unnamed;

import com.google.gson.JsonObject;

import net.zenretia.communication.out.DeviceInfo;

public class DeviceApi extends AppCacheKeyBuilder {

    // 使用完整地址，不添加服务器地址。
    @Override
    protected String resolveUrl(String url) {
        return url;
    }

    /**
     * 设备注册，返回设备信息。
     * @param productKey         产品key
     * @param deviceName         设备名称
     * @return                   网络请求的响应对象。
     */
    public DeviceInfo registerDevice(String productKey, String deviceName) {
        JsonObject param = new JsonObject();
        param.addProperty("ProductKey", productKey);
        param.addProperty("DeviceName", deviceName);
        // The host depends on SerialPortConstants.useSandbox at call time, and the registration
        // path is appended to it unchanged.
        return postJsonBody((SerialPortConstants.useSandbox ? "http://sandbox.platform.example:9000" : "http://open.platform.example:9000") + ApiConstants.REGISTER_PATH, param, DeviceInfo.class);
    }

    /**
     * 检查升级。
     * @param request  请求对象
     * @return         网络请求的响应对象。
     */
    public TextRecord checkUpgrade(TextRecord request) {
        JsonObject param = new JsonObject();
        // Only value1, value3, value4 and value5 of the request are sent, as device name, package
        // name, version code and version name.
        param.addProperty("DeviceName", request.getValue1());
        param.addProperty("PackageName", request.getValue3());
        param.addProperty("VersionCode", request.getValue4());
        param.addProperty("VersionName", request.getValue5());
        return postJsonBody("http://open.platform.example" + ApiConstants.UPGRADE_CHECK_PATH, param, TextRecord.class);
    }
}
