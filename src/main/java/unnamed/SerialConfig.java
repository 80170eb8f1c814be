package unnamed;

import java.io.Serializable;

import net.zenretia.communication.serialport.model.SerialPortConfig;

/**
 * 串口配置。
 */
public class SerialConfig implements Serializable {

    /**
     * 协议版本。
     */
    private int protocolVersion;

    /**
     * 门串口名称
     */
    private String doorPort;

    /**
     * 串口波特率
     */
    private int doorBaud;

    /**
     * 是否自动检测板子
     */
    private boolean autoDetect;

    /**
     * 货道光电口名称
     */
    private String goodsPort;

    /**
     * 货道光电波特率
     */
    private int goodsBaud;

    /**
     * 服务器地址
     */
    private String serverUrl;

    /**
     * 控制板协议版本
     */
    private int boardVersion;

    /**
     * 是否有物品探测
     */
    private boolean goodsDetect;

    /**
     * 调试模式标志
     */
    private boolean debugMode;

    /**
     * 无物品时是否自动关门
     */
    private boolean autoCloseDoor;

    /**
     * 模拟串口（开关）
     */
    private boolean testMode;

    /**
     * E 标志。
     */
    private boolean flagE;

    /**
     * 串口配置。
     */
    private SerialPortConfig serialPortConfig;

    /**
     * F 标志。
     */
    private boolean flagF;

    /**
     * 扩展 D 字段。
     */
    private String extraD;

    /**
     * 扩展 E 字段
     */
    private String extraE;

    /**
     * 扩展 F 字段
     */
    private String extraF;

    /**
     * Defaults: protocol and board version 1, both ports at 9600 baud, no auto detection and no
     * goods detection. The extra fields are empty strings; debugMode, testMode and flagE stay
     * false.
     */
    public SerialConfig() {
        super();
        // 设置默认值。
        protocolVersion = 1;

        doorPort = "/dev/ttyS4";
        doorBaud = 9600;

        autoDetect = false;

        goodsPort = "/dev/ttyS3";
        goodsBaud = 9600;

        // This default is separate from ApiConstants.baseUrl; nothing here copies one into the
        // other.
        serverUrl = "http://open.platform.example";

        boardVersion = 1;

        goodsDetect = false;
        flagF = false;
        // Serializing this class needs SerialPortConfig to be Serializable too.
        serialPortConfig = new SerialPortConfig();
        extraD = "";
        extraE = "";
        extraF = "";
    }

    /**
     * 获取格子总数量。
     * @return 格子总数
     */
    public int getCellCount() {
        // Throws if serialPortConfig was set to null, unlike getBoardCount.
        return serialPortConfig.getCellCount();
    }

    /**
     * 协议版本。
     * @param protocolVersion 协议版本
     */
    private void setProtocolVersion(int protocolVersion) {
        // Private, so protocolVersion cannot change from outside; only boardVersion has a public
        // setter.
        this.protocolVersion = protocolVersion;
    }

    /**
     * 控制板数量。
     * @return 控制板数量，未配置时为1
     */
    public int getBoardCount() {
        // A null config is treated as one board.
        return serialPortConfig == null ? 1 : serialPortConfig.getBoardCount();
    }

    /**
     * 设置门端口。
     * @param doorPort      端口
     */
    public void setDoorPort(String doorPort) {
        this.doorPort = doorPort;
    }

    /**
     * 门端口
     * @return 端口
     */

    public String getDoorPort() {
        return doorPort;
    }

    /**
     * 门波特率。
     * @param doorBaud      波特率
     */
    public void setDoorBaud(int doorBaud) {
        this.doorBaud = doorBaud;
    }

    /**
     * 门波特率。
     * @return doorBaud     波特率。
     */
    public int getDoorBaud() {
        return doorBaud;
    }

    /**
     * 控制板检测方式。
     * @param autoDetect    true 表示自动检测。
     */
    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    /**
     * 控制板检测方式。
     * @return              true 表示自动检测。
     */
    public boolean isAutoDetect() {
        return autoDetect;
    }

    /**
     * 货道探测端口。
     * @param goodsPort     端口
     */
    public void setGoodsPort(String goodsPort) {
        this.goodsPort = goodsPort;
    }

    /**
     * 货道探测端口。
     * @return              端口
     */
    public String getGoodsPort() {
        return goodsPort;
    }

    /**
     * 货道探测波特率。
     * @param goodsBaud     波特率。
     */
    public void setGoodsBaud(int goodsBaud) {
        this.goodsBaud = goodsBaud;
    }

    /**
     * 货道探测波特率。
     * @return              波特率
     */
    public int getGoodsBaud() {
        return goodsBaud;
    }

    /**
     * 服务器地址。
     * @return 服务器的地址。
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * 服务器地址。
     * @param serverUrl     服务器地址
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * 控制板协议版本。
     * @return  协议版本
     */
    public int getProtocolVersion() {
        // Returns boardVersion; the protocolVersion field is not read anywhere in this class.
        return boardVersion;
    }

    /**
     * 控制板协议版本。
     * @param boardVersion  版本号。
     */
    public void setBoardVersion(int boardVersion) {
        this.boardVersion = boardVersion;
    }

    /**
     * 是否开启探测。
     * @return 是否启用。
     */
    public boolean isGoodsDetect() {
        return goodsDetect;
    }

    /**
     * 是否开启探测。
     * @param goodsDetect 是否启动探测。
     */
    public void setGoodsDetect(boolean goodsDetect) {
        this.goodsDetect = goodsDetect;
    }

    /**
     * 无物品时是否自动关门。
     * @return 是否自动关门。
     */
    public boolean isAutoCloseDoor() {
        return autoCloseDoor;
    }

    /**
     * 无物品时是否自动关门。
     * @param autoCloseDoor 是否自动关门。
     */
    public void setAutoCloseDoor(boolean autoCloseDoor) {
        this.autoCloseDoor = autoCloseDoor;
    }

    /**
     * 是否开启调试模式。
     * @param E             调试模式标志位。
     */
    public void setDebugMode(boolean E) {
        // The parameter named E sets debugMode, not flagE.
        this.debugMode = E;
    }

    /**
     * 是否开启调试模式。
     * @return              调试模式标志位。
     */
    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * 模拟串口。
     * @param testMode      是否开启模拟
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * 模拟串口。
     * @return      是否开启模拟
     */
    public boolean isTestMode() {
        return this.testMode;
    }

    /**
     * 设置 E 标志。
     * @param flagE E 标志。
     */
    public void setFlagE(boolean flagE) {
        this.flagE = flagE;
    }

    /**
     * 获取 E 标志。
     * @return      E 标志。
     */
    public boolean isFlagE() {
        return this.flagE;
    }

    /**
     * 获取串口配置。
     * @return  配置文件原始类。
     */
    public SerialPortConfig getSerialPortConfig() {
        return this.serialPortConfig;
    }

    /**
     * 设置串口配置。
     * @param serialPortConfig 串口配置。
     */
    public void setSerialPortConfig(SerialPortConfig serialPortConfig) {
        this.serialPortConfig = serialPortConfig;
    }

    /**
     * 设置 F 标志。
     * @param flagF F 标志。
     */
    public void setFlagF(boolean flagF) {
        this.flagF = flagF;
    }

    /**
     * 获取 F 标志。
     * @return      F 标志。
     */
    public boolean isFlagF() {
        return this.flagF;
    }

    /**
     * 扩展 D 字段。
     * @param extraD    扩展 D 值。
     */
    public void setExtraD(String extraD) {
        this.extraD = extraD;
    }

    /**
     * 扩展 D 字段。
     * @return      扩展 D 值。
     */
    public String getExtraD() {
        return this.extraD;
    }

    /**
     * 扩展 E 字段。
     * @param extraE    扩展 E 值。
     */
    public void setExtraE(String extraE) {
        this.extraE = extraE;
    }

    /**
     * 扩展 E 字段。
     * @return          扩展 E 值。
     */
    public String getExtraE() {
        return this.extraE;
    }

    /**
     * 扩展 F 字段。
     * @param extraF    扩展 F 值。
     */
    public void setExtraF(String extraF) {
        this.extraF = extraF;
    }

    /**
     * 扩展 F 字段。
     * @return 扩展 F 值。
     */
    public String getExtraF() {
        return this.extraF;
    }

    /**
     * Calls getCellCount, so this throws when serialPortConfig is null. False goods detection
     * prints "无".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("控制板协议为：" + "版本" + boardVersion).append("\n");
        builder.append("控制板数量为：" + getBoardCount()).append("\n");
        builder.append("格子数量为：" + getCellCount()).append("\n");
        builder.append("是否有物品探测：" + (this.goodsDetect ? "是" : "无"));
        return builder.toString();
    }
}
