package unnamed;

/**
 * 串口与iot的全局开关，CabinetTransaction.start和TransactionManager.start会改写其中的值。
 */
public class SerialPortConstants {

    /**
     * 打开串口时传给SerialPortUtils的needWaitForAllDataReceived。为true时，收到的字节先收集起来，
     * 串口静默30毫秒后作为一整帧在打开串口的线程（主线程）上交给监听者。各协议的sendRequest都按一整帧
     * 解析回复（定长帧、{...}帧、按长度算CRC），SerialBoardController、TransactionManager的状态和
     * 计时器也只在主线程上处理，所以不能把读线程上零散收到的字节直接交出去。
     */
    public static final boolean OPEN_FLAGS = true;

    /**
     * 是否使用串口
     */
    public static boolean useSerialPort;

    /**
     * 测试模式
     */
    public static boolean testMode;

    /**
     * 是否使用iot
     */
    public static boolean useIot;

    /**
     * 设备注册是否使用沙箱服务器
     */
    public static boolean useSandbox;

    /**
     * 读取模式，为3时收到7个字节即交给监听者
     */
    public static int readMode;

    /**
     * 当前控制板协议版本
     */
    public static int protocolVersion;
}
