/*
 * Mutable bean pairing a device's product key and name with its list of cells, named to match the
 * JSON keys.
 */
package net.zenretia.communication.iot.model;

import java.util.List;

/**
 * 消息中的设备及其格子，字段名即JSON名。
 */
public class IotDevice {
    private String ProductKey;
    private String DeviceName;
    /**
     * Null, not empty, when the message has no Cells key.
     */
    private List<IotCell> Cells;

    public String getProductKey() {
        return ProductKey;
    }

    public void setProductKey(String productKey) {
        ProductKey = productKey;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public List<IotCell> getCells() {
        return Cells;
    }

    public void setCells(List<IotCell> cells) {
        Cells = cells;
    }
}
