/*
 * Plain data model for a device registration reply, holding a name, a product key and a secret.
 * CabinetTransaction casts the registration result to this type and reads only the secret when
 * starting IoT.
 */
package net.zenretia.communication.out;

import unnamed.BaseModel;

public class DeviceInfo extends BaseModel {
    private String DeviceName;
    private String ProductKey;
    private String DeviceSecret;

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getProductKey() {
        return ProductKey;
    }

    public void setProductKey(String productKey) {
        ProductKey = productKey;
    }

    public String getDeviceSecret() {
        return DeviceSecret;
    }

    public void setDeviceSecret(String deviceSecret) {
        DeviceSecret = deviceSecret;
    }
}
