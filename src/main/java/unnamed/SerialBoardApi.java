package unnamed;

import java.util.List;

import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SingleCellCommand;

/**
 * Commands to a cabinet's boards. Replies come later through RequestCallback, not through return
 * values.
 */
public interface SerialBoardApi {

    /**
     * In SerialBoardController this closes the port and cancels all three timers.
     */
    void close();

    /**
     * True only for boards that answered a hardware check and have not since timed out.
     */
    boolean isBoardOnline(int boardNo);

    /**
     * SerialBoardController returns its own list, which later scans keep changing.
     */
    List<Integer> getOnlineBoards();

    /**
     * Restarts the scan from the first board without clearing boards already marked online.
     */
    void startBoardCheck();

    /**
     * SerialBoardController calls this with each request once its reply data is stored, before
     * notifying the callback.
     */
    void sendRequest(SerialPortRequestData requestData);

    /**
     * 读取单个柜门格子状态
     *
     * @param boardNo 板号
     * @param cellNo  电磁锁号
     */
    SerialPortRequestData readDoorStatus(int boardNo, int cellNo);

    /**
     * 读取单个柜门格子货物状态
     *
     * @param boardNo   板号
     * @param cellNo    柜门格子号
     * @param cellCount 格子数量
     * @return 请求数据
     */
    SerialPortRequestData readGoodsStatus(int boardNo, int cellNo, int cellCount);

    /**
     * 读取1块板子所有柜门格子状态
     *
     * @param boardNo   板号
     * @param cellCount 格子数量
     */
    SerialPortRequestData readAllDoorStatus(int boardNo, int cellCount);

    /**
     * 读取1块板子所有柜门格子货物状态
     *
     * @param boardNo   板号
     * @param cellCount 格子数量
     */
    @Deprecated
    SerialPortRequestData readAllGoodsStatus(int boardNo, int offset, int cellCount);

    /**
     * 控制单个柜门格子开门或关门
     *
     * @param boardNo 板号
     * @param cellNo  电磁锁号
     * @param open    true - 开门, false- 关门
     */
    SerialPortRequestData controlDoor(int boardNo, int cellNo, boolean open);

    /**
     * 控制连续的柜门格子同步开门关门
     *
     * @param boardNo   板号
     * @param cellNo    柜门格子号
     * @param cellCount 柜门格子数量
     * @param open      是否开门
     * @return 请求数据
     */
    SerialPortRequestData controlCellDoor(int boardNo, int cellNo, int cellCount, boolean open);

    /**
     * 1块板子全部柜门格子开门或关门
     *
     * @param boardNo   板号
     * @param cellCount 格子数量
     * @param open      true - 开门, false- 关门
     */
    SerialPortRequestData controlAllDoor(int boardNo, int cellCount, boolean open);

    /**
     * 连续的柜门格子单个开门或关门
     *
     * @param boardNo   板号
     * @param offset    开启起始号
     * @param cellCount 起始往后n个
     * @param open      true - 开门, false- 关门
     */
    @Deprecated
    SerialPortRequestData controlAllDoorCells(int boardNo, int offset, int cellCount, boolean open);

    /**
     * 控制单个柜门格子照明灯光亮灭
     *
     * @param boardNo 板号
     * @param cellNo  电磁锁号
     * @param on      true - 开灯, false - 关灯
     */
    SerialPortRequestData controlLight(int boardNo, int cellNo, boolean on);

    /**
     * 控制同一板上连续的n个柜门格子开灯亮灭
     *
     * @param boardNo   板号
     * @param cellNo    开启起始号
     * @param cellCount 起始往后n个
     * @param on        true - 开灯, false - 关灯
     */
    @Deprecated
    SerialPortRequestData controlCellLight(int boardNo, int cellNo, int cellCount, boolean on);

    /**
     * 控制1块板子所有柜门格子照明灯光亮灭
     *
     * @param boardNo   板号
     * @param cellCount 格子数量
     * @param on        true - 开灯, false - 关灯
     */
    @Deprecated
    SerialPortRequestData controlAllLight(int boardNo, int indexBase, int cellCount, boolean on);

    /**
     * 控制单个柜门格子加热
     *
     * @param boardNo 板号
     * @param cellNo  电磁锁号
     * @param on      true - 开始加热, false - 停止加热
     */
    SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean on);

    /**
     * 控制单个柜门格子制冷
     *
     * @param boardNo 板号
     * @param cellNo  电磁锁号
     * @param on      true - 开始制冷, false - 停止制冷
     */
    SerialPortRequestData controlFreezing(int boardNo, int cellNo, boolean on);

    /**
     * 控制同一板上连续的n个柜门格子制冷
     *
     * @param boardNo   板号
     * @param cellNo    开启起始号
     * @param cellCount 起始往后n个
     * @param on        true - 开始制冷, false - 停止制冷
     */
    @Deprecated
    SerialPortRequestData controlCellFreezing(int boardNo, int cellNo, int cellCount, boolean on);

    /**
     * 串口通讯数据
     *
     * @param boardNo   板号
     * @param cellNo    柜门格子号
     * @param command   要发送的命令
     * @return 请求数据
     */
    @Deprecated
    SerialPortRequestData sendSingleCellCommand(int boardNo, int cellNo, SingleCellCommand command);
}
