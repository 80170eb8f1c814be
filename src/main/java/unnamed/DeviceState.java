package unnamed;

import net.zenretia.communication.out.DeviceInfo;

/**
 * State of a device: its code, the code's name, an online flag and its DeviceInfo. Until set, code
 * is 0, name and deviceInfo are null and the device counts as offline.
 */
public class DeviceState extends BaseModel {
    // 状态码
    private int code;
    // 状态码名称
    private String name;
    // 是否在线
    private boolean online;
    // 设备信息
    private DeviceInfo deviceInfo;

    /**
     * 状态码
     * @return 状态码
     */
    public int getCode() {
        return code;
    }

    /**
     * 状态码
     * @param code 状态码
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 状态码名称
     * @return 状态码名称
     */
    public String getName() {
        return name;
    }

    /**
     * 状态码名称
     * @param name 状态码名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 是否在线
     * @return true表示在线，false表示离线
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * 是否在线
     * @param online true表示在线，false表示离线
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * 设备信息
     * @return 设备信息
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 设备信息
     * @param device 设备信息
     */
    public void setDeviceInfo(DeviceInfo device) {
        this.deviceInfo = device;
    }
}
