/*
 * Mutable bean for one message in either direction between platform and device. Capitalized field
 * names are the JSON keys. Absent ints read 0, absent doubles 0.0 and absent objects or strings
 * null, so a real 0 cannot be told apart from a missing key.
 */
package net.zenretia.communication.iot.model;

/**
 * 平台与设备之间的一条消息，字段名即JSON名。
 */
public class IotRequestData {
    /**
     * Ties a reply to its request; IotQueue keeps the same id beside the topic.
     */
    private String RequestId;
    /**
     * Numeric command; 0 when the key is absent.
     */
    private int Command;
    private String BusinessId;
    private String BusinessCode;
    private String ProductKey;
    private String DeviceName;
    private int CellId;
    private int GoodsStatus;
    private String BarCode;
    /**
     * Coordinates as doubles, 0.0 when absent; CellEvent carries the same pair.
     */
    private double Longitude;
    private double Latitude;
    /**
     * The JSON key is ExceptionMsg while the accessors say ExceptionMessage; renaming the field
     * would change the key.
     */
    private String ExceptionMsg;
    /**
     * Nested device with its cells, null when absent.
     */
    private IotDevice Device;
    /**
     * Code and Msg are a numeric code and its text, 0 and null when absent.
     */
    private int Code;
    private String Msg;

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    public int getCommand() {
        return Command;
    }

    public void setCommand(int command) {
        Command = command;
    }

    public String getBusinessId() {
        return BusinessId;
    }

    public void setBusinessId(String businessId) {
        BusinessId = businessId;
    }

    public String getBusinessCode() {
        return BusinessCode;
    }

    public void setBusinessCode(String businessCode) {
        BusinessCode = businessCode;
    }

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

    public int getCellId() {
        return CellId;
    }

    public void setCellId(int cellId) {
        CellId = cellId;
    }

    public int getGoodsStatus() {
        return GoodsStatus;
    }

    public void setGoodsStatus(int goodsStatus) {
        GoodsStatus = goodsStatus;
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public String getExceptionMessage() {
        return ExceptionMsg;
    }

    public void setExceptionMessage(String exceptionMessage) {
        ExceptionMsg = exceptionMessage;
    }

    public IotDevice getDevice() {
        return Device;
    }

    public void setDevice(IotDevice device) {
        Device = device;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public String getMsg() {
        return Msg;
    }

    public void setMsg(String msg) {
        Msg = msg;
    }
}
