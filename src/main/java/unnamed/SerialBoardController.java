/*
 * Drives a serial link to a set of boards, one outstanding request at a time. createRequest sends
 * a request at once when the port is idle; otherwise it queues it, with commands served ahead of
 * the four status-read types. Each send arms a timeout. Either the reply or the timeout reports to
 * the callback and leads to sendNextRequest, and busy is cleared only when both queues are empty.
 * Board checking walks the boards list through the subclass's checkBoard, records boards that
 * reply in onlineBoards, reports missing ones after the last board and rearms a periodic recheck.
 * Subclasses build the frames and may use the CRC and byte helpers here.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.error.ErrorConstant;
import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.utils.SerialPortUtils;
import net.zenretia.communication.serialport.utils.Utils;
import net.zenretia.communication.timer.SerialPortTimer;

public abstract class SerialBoardController implements SerialBoardApi {

    private final String TAG = SerialBoardController.class.getName();

    /**
     * Default reply wait handed to the timer; subclasses can change it by overriding
     * getSendTimeout.
     */
    private final int SEND_TIMEOUT = 300;

    private final int CHECK_NEXT_DELAY = 20;

    /**
     * Default wait between the end of one board-check round and the start of the next, exposed
     * through getBoardCheckTimeout.
     */
    private final int BOARD_CHECK_TIMEOUT = 1000 * 30;

    /**
     * 串口通讯
     */
    private SerialPortUtils serialPort;

    /**
     * 请求命令id
     */
    protected int requestId;

    /**
     * Non-read requests created while busy, served first-in first-out and always before
     * pendingReadRequests.
     */
    private List<SerialPortRequestData> pendingRequests;

    /**
     * Status-read requests created while busy; served only when pendingRequests is empty.
     */
    private List<SerialPortRequestData> pendingReadRequests;

    /**
     * 串口当前是否忙
     */
    private boolean busy;

    /**
     * The last dispatched request; it stays set after busy clears, and the timeout handler
     * dereferences it.
     */
    protected SerialPortRequestData currentRequest;

    protected RequestCallback callback;

    /**
     * Board numbers that answered a check. A board is added on its reply and removed only when its
     * own check times out; a new round does not clear the list.
     */
    private List<Integer> onlineBoards;

    protected boolean isAutoCheckOnStart() {
        return true;
    }

    /**
     * Configured boards, checked in list order; startBoardCheck calls size on it, so it must be
     * non-null.
     */
    private List<BoardInfo> boards;

    protected List<BoardInfo> getBoards() {
        return boards;
    }

    /**
     * Hook for a timed-out set-cell-count request; by default nothing happens and no
     * onRequestFailed is sent for it.
     */
    protected void onCellCountTimeout() {

    }

    @Override
    public boolean isBoardOnline(int boardNo) {
        // The int is boxed, so contains matches by value.
        return onlineBoards.contains(boardNo);
    }

    protected int getBoardCheckTimeout() {
        return BOARD_CHECK_TIMEOUT;
    }

    /**
     * Subclasses return false to stop the offline-board failure report; onBoardCheckFinished is
     * still sent.
     */
    protected boolean shouldReportOffline() {
        return true;
    }

    @Override
    public List<Integer> getOnlineBoards() {
        return onlineBoards;
    }

    protected int getCheckNextDelay() {
        return CHECK_NEXT_DELAY;
    }

    /**
     * Position in boards of the board being checked; reset by startBoardCheck and advanced by
     * advanceBoardCheck.
     */
    private int boardIndex;

    private SerialPortTimer.SerialPortTimerListener timerListener = new SerialPortTimer.SerialPortTimerListener() {

        @Override
        public void onCheckBoard() {
            // The periodic timer restarts the check from the first board.
            startBoardCheck();
        }

        @Override
        public void onSendDataTimeOut() {
            // A timed-out board check marks that board offline without a callback, a
            // set-cell-count timeout goes to the hook, and any other request is reported as a
            // timeout failure.
            if (currentRequest.isCheckHardwareCommand()) {
                onlineBoards.remove(Integer.valueOf(currentRequest.getBoardNo()));
            } else if (currentRequest.isSetCellCountCommand()) {
                onCellCountTimeout();
            } else {
                if (callback != null) {
                    Log.d(TAG, "串口请求超时，command = " + currentRequest.getCommand() + ", boardNo = " + currentRequest.getBoardNo() + ", cellNo = " + currentRequest.getCellNo());
                    callback.onRequestFailed(currentRequest, ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT);
                }
            }
            // Moves on whether or not the request failed; for a check request this also checks the
            // next board.
            sendNextRequest();
        }

        @Override
        public void onCheckNextCommand() {
            sendNextRequest();
        }
    };

    protected int getSendTimeout() {
        return SEND_TIMEOUT;
    }

    /**
     * checkBoard and isAutoCheckOnStart may run from inside this constructor, so subclass
     * overrides run before the subclass's own constructor body and field initializers. The timer
     * and both queues are created before startBoardCheck can use them.
     */
    public SerialBoardController(RequestCallback callback, String path, int baudrate, List<BoardInfo> boards) {
        this.callback = callback;
        this.timer = new SerialPortTimer(timerListener);
        serialPort = new SerialPortUtils();
        serialPort.setOnDataReceiveListener(dataListener);
        pendingRequests = new ArrayList<>();
        pendingReadRequests = new ArrayList<>();
        //打开串口
        serialPort.openSerialPort(path, baudrate, SerialPortConstants.OPEN_FLAGS);
        onlineBoards = new ArrayList<>();
        this.boards = boards;

        if (isAutoCheckOnStart()) {
            startBoardCheck();
        }
    }

    @Override
    public void close() {
        // Closes the port, then cancels all three timers; queued requests are left in their lists.
        serialPort.closeSerialPort();

        timer.cancelSendDataTimeOutTimer();
        timer.cancelCheckNextCommandTimer();
        timer.cancelCheckBoardTimer();
    }

    @Override
    public void startBoardCheck() {

        // With no boards configured, no round runs, onBoardCheckFinished is not sent and the
        // periodic check is never armed.
        if (boards.size() == 0) {
            return;
        }

        boardIndex = 0;
        checkBoard(boards.get(boardIndex).getBoardNo());
    }

    protected abstract void checkBoard(int boardNo);

    /**
     * Stamps the current requestId before counting up, then either dispatches the request or
     * queues it by type. Ids wrap from 0xFFFF to 0: a request created at 65535 keeps 65535 and the
     * next one gets 0.
     */
    protected SerialPortRequestData createRequest(byte[] sendData, int boardNo, int cellNo, CommandType commandType) {
        SerialPortRequestData request = new SerialPortRequestData(commandType);

        request.setRequestId(requestId);
        request.setSendData(sendData);
        request.setBoardNo(boardNo);
        request.setCellNo(cellNo);

        //串口忙时，4个读取状态的指令放入读取队列，其余指令放入优先发送的队列
        if (!busy) {
            // While idle, any type is sent at once, so queue priority only applies to requests
            // created while one is outstanding.
            dispatchRequest(request);
        } else if (commandType == CommandType.COMMAND_READ_GOODS_STATUS ||
                commandType == CommandType.COMMAND_READ_ALL_DOOR_STATUS ||
                commandType == CommandType.COMMAND_READ_DOOR_STATUS ||
                commandType == CommandType.COMMAND_READ_ALL_GOODS_STATUS) {
            pendingReadRequests.add(request);
        } else {
            pendingRequests.add(request);
        }

        requestId++;
        if (requestId > 0xFFFF) {
            requestId = 0;
        }
        return request;
    }

    /**
     * Computes crc16 over the first len bytes and splits it into two bytes in the chosen order.
     */
    protected byte[] crcBytes(byte[] bytes, int len, boolean isBigEndian) {
        int crc = crc16(bytes, len);
        return toBytes(crc, isBigEndian);
    }

    /**
     * @param value 需要转换的16位正整数
     * @return 2字节数组
     */
    protected byte[] toBytes(int value, boolean isBigEndian) {
        // Meant for 0..0xFFFF. Example: 4660 (0x1234) gives {0x12, 0x34} big-endian and {0x34,
        // 0x12} otherwise.
        byte[] bytes = new byte[2];
        int i0 = isBigEndian ? 0 : 1;
        int i1 = isBigEndian ? 1 : 0;

        // For values above 0xFFFF the cast keeps only the low 8 bits of value/256, so the result
        // wraps.
        bytes[i0] = (byte) (value / 256);
        bytes[i1] = (byte) (value % 256);
        return bytes;
    }

    /**
     * 将 bytes, offset, len, isBigEndian 组合成 int
     *
     * @param bytes        包含高低位信息的数字字节数组
     * @param offset       字节数组偏移量
     * @param len          组合字节数量
     * @param isBigEndian  为true时按逆序组合字节
     * @return 合成后的int正整数
     * @throws NullPointerException     字节数组为空
     * @throws IndexOutOfBoundsException 偏移量或长度超出数组范围
     */
    protected int bytesToInt(byte[] bytes, int offset, int len, boolean isBigEndian) {
        // A true flag reverses the bytes, so the byte at offset becomes the least significant. For
        // {0x12, 0x34} with offset 0 and len 2, false gives 0x1234 (4660) and true gives 0x3412
        // (13330); a len over 4 overflows int.
        byte[] arr = new byte[len];

        if (isBigEndian) {
            for (int i = 0; i < len; i++) {
                arr[i] = bytes[offset + len - i - 1];
            }

        } else {
            for (int i = 0; i < len; i++) {
                arr[i] = bytes[i + offset];
            }
        }

        int result = 0;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF makes signed bytes count as 0 to 255.
            result = result * 256 + (arr[i] & 0xFF);
        }

        return result;
    }

    /**
     * CRC计算
     *
     * @return CRC16校验值
     */
    protected int crc16(byte[] bArr, int len) {
        // Reflected CRC-16 with initial value 0xFFFF and polynomial 0xA001, the parameters of the
        // well-known CRC-16/MODBUS; the result stays within 16 bits.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            byte b = bArr[i];
            // Maps a signed byte to 0 to 255, the same as b & 0xFF.
            int b1 = (b < 0) ? b + 256 : b;
            crc = crc ^ b1;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) > 0) {
                    crc = crc >> 1;
                    crc = crc ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }

    /**
     * A short delay after each reply, before the next queued request is sent.
     */
    private void scheduleNextCommandCheck() {
        //延时后再检查数据，如果没有数据，进入待发送区取一条数据
        timer.startCheckNextCommandTimer(getCheckNextDelay());
    }

    private SerialPortUtils.OnDataReceiveListener dataListener = new SerialPortUtils.OnDataReceiveListener() {

        @Override
        public void onDataReceive(byte[] receiveData, int receiveDataLength) {

            // Both timers are cancelled first, so a pending timeout cannot fail a request that
            // just answered.
            timer.cancelSendDataTimeOutTimer();
            timer.cancelCheckNextCommandTimer();

            if (currentRequest != null) {
                currentRequest.setReceiveData(receiveData);
                currentRequest.setReceiveDataLength(receiveDataLength);

                // The reply is handed to the subclass's sendRequest before onlineBoards or the
                // callback are updated.
                sendRequest(currentRequest);

                // Check replies only mark the board online, once, and never reach
                // onRequestCompleted.
                if (currentRequest.isCheckHardwareCommand()) {

                    if (!onlineBoards.contains(currentRequest.getBoardNo())) {
                        onlineBoards.add(currentRequest.getBoardNo());
                    }
                } else {
                    if (callback != null) {
                        callback.onRequestCompleted(currentRequest);
                    }
                }

            } else {
                // Data that arrives with no current request is only logged; the next-command check
                // is still scheduled.
                AppLogger.debug(AppLogger.LEVEL_ERROR, TAG, "currentRequestData = null");
            }
            //正常回执之后，再发下一条命令
            scheduleNextCommandCheck();
        }
    };

    /**
     * 发送请求命令
     *
     * @param requestData 串口请求数据对象
     */
    private void dispatchRequest(SerialPortRequestData requestData) {
        
        // Set before writing, so requests created until sendNextRequest runs are queued instead of
        // sent.
        busy = true;
        
        // The only place currentRequest changes; the reply and timeout handlers act on it.
        currentRequest = requestData;
        
        //发送数据位sendData
        serialPort.sendSerialPort(requestData.getSendData());
        //发送命令后开始计时，如果串口没有返回数据，就进入下一条发送
        startSendTimeout();
    }

    /**
     * 发送锁存队列中的指令
     */
    private void sendNextRequest() {

        // Board checking advances before the queues are read, so a request queued by checkBoard
        // for the next board can be picked up in this same pass.
        if (currentRequest != null && currentRequest.isCheckHardwareCommand()) {
            advanceBoardCheck();
        }

        // Commands always go before reads, so a steady stream of commands keeps reads waiting.
        if (pendingRequests.size() > 0) {
            SerialPortRequestData requestData = pendingRequests.get(0);
            pendingRequests.remove(0);
            dispatchRequest(requestData);
        } else if (pendingReadRequests.size() > 0) {
            SerialPortRequestData requestData = pendingReadRequests.get(0);
            pendingReadRequests.remove(0);
            dispatchRequest(requestData);
        } else {
            // The only place busy is cleared; after this, createRequest sends immediately again.
            busy = false;
        }
    }

    /**
     * After the last board, if fewer boards answered than are configured, it builds a message
     * naming each missing one. For example, boards 1 and 2 with only 1 online give "2号" plus the
     * board type text and "不在线". It then rearms the recheck timer and reports the finished list;
     * otherwise it checks the next board.
     */
    private void advanceBoardCheck() {
        boardIndex++;

        if (boardIndex >= boards.size()) {

            if (onlineBoards.size() != boards.size()) {

                StringBuilder errorMessageBuilder = new StringBuilder();
                for (BoardInfo b : boards) {
                    if (!isBoardOnline(b.getBoardNo())) {

                        if (errorMessageBuilder.length() > 0) {
                            errorMessageBuilder.append(",");
                        }

                        errorMessageBuilder.append(b.getBoardNo()).append("号").append(Utils.getBoardTypeString(b.getBoardType()));
                    }
                }
                errorMessageBuilder.append("不在线");

                if (callback != null && shouldReportOffline()) {
                    // Reported with the last check request and an ErrorCode that uses the init
                    // error's code and the built message.
                    callback.onRequestFailed(currentRequest, new ErrorCode(ErrorConstant.ERROR_SERIAL_PORT_INIT.getErrorCode(), errorMessageBuilder.toString()));
                }
            }

            // Armed once per finished round; when it fires, onCheckBoard starts the next round.
            startBoardCheckTimer();

            if (callback != null) {
                // Passes this controller's live list, which later replies and timeouts keep
                // changing.
                callback.onBoardCheckFinished(onlineBoards);
            }
        } else {
            checkBoard(boards.get(boardIndex).getBoardNo());
        }
    }

    private SerialPortTimer timer;

    private void startSendTimeout() {
        timer.startSendDataTimeOutTimer(getSendTimeout());
    }

    private void startBoardCheckTimer() {
        timer.startCheckBoardTimer(getBoardCheckTimeout());
    }

}
