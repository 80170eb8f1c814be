/*
 * Runs a locker cabinet as a singleton. It keeps a per-cell cache of door and goods status, drives
 * one or more serial control boards through SerialBoardApi objects chosen by protocol version, and
 * exchanges messages with an IoT client. start() builds the controllers and queues a first round
 * of local reads. serialListener receives each completed packet: handleSerialData updates the
 * cache, change handlers send reports through sendIotRequest, and readCells queues the next read
 * so polling continues per board. Server commands enter through iotListener.onResponse and
 * handleIotRequest. Their serial packets are grouped by request id, and when the last packet
 * finishes, handleDeviceRequest sends the state back. start() must run before any method that
 * reads config or cells.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.iot.model.IotCell;
import net.zenretia.communication.iot.model.IotDevice;
import net.zenretia.communication.iot.model.IotRequestData;
import net.zenretia.communication.library.utils.AndroidUtils;
import net.zenretia.communication.library.utils.StringUtils;
import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.CommandResult;
import net.zenretia.communication.serialport.model.SerialPortConfig;
import net.zenretia.communication.serialport.model.SerialPortRequestData;
import net.zenretia.communication.serialport.model.SerialPortServiceConfig;
import net.zenretia.communication.serialport.model.SingleCellCommand;
import net.zenretia.communication.serialport.utils.SerialPortUtils;
import net.zenretia.communication.timer.TransactionTimer;

/**
 * Most state lives in this one instance and is changed from serial callbacks, timer callbacks and
 * Handler messages, so the lists and maps below are shared by all of those paths.
 */
public class TransactionManager {

    /**
     * Uses the fully qualified class name as the tag for both logcat and AppLogger output.
     */
    private final static String logTag = TransactionManager.class.getName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TransactionManager instance;

    //配置文件
    private SerialConfig config;

    /**
     * Control packets sent for a server lock command that have not finished yet.
     * onRequestCompleted finds the sent copy here by equals to recover its server request id.
     */
    private List<SerialPortRequestData> pendingServerRequests = new ArrayList<>(); //当前待完成的串口通讯请求
    /**
     * IoT requests waiting for a reply. onResponse checks membership to tell a reply to one of our
     * reports from a new command pushed by the server.
     */
    private List<IotRequest> pendingIotRequests = new ArrayList<>();
    /**
     * Server lock commands keyed by request id, kept so that completeServerRequest can find the
     * request once all of its serial packets are done.
     */
    private Map<String, IotRequest> iotRequestById = new HashMap<>();
    /**
     * For each server request id, the serial packets still outstanding. When the list becomes
     * empty, the request is answered.
     */
    private Map<String, List<SerialPortRequestData>> serverRequestData = new HashMap<>();
    /**
     * Read requests of the current polling round. readAllCellStatus clears it, reads add to it,
     * and completions remove from it. An empty list marks the end of the round.
     */
    private List<SerialPortRequestData> localReadRequests = new ArrayList<>();
    /**
     * Indexed from zero by cell index and sized to config.getCellCount() in start(). Report code
     * converts a 1-based cell id with cellId - 1 before indexing.
     */
    private DoorGoodsStatus[] cells; //缓存的柜子状态

    //配置文件保存的设备编码
    private CellInfoList cellBindings; //从 JSON 反序列化得到的设备编码集合
    /**
     * Maps each getCellName value to the list of getCellNo values that share it. It is rebuilt
     * from cellBindings every time the bindings change.
     */
    private Map<String, List<Integer>> cellIndexesByBarCode;
    /**
     * Maps a cell number to the business id taken from the last lock command for that cell. Status
     * reports attach it, or send an empty string when no id is present.
     */
    private Map<Integer, String> cellBusinessIds = new HashMap<>();

    /**
     * Persists the cell-code JSON and supplies the product key used in every IoT report.
     */
    private DeviceConfig storage;

    /**
     * Maps a serial port name to its controller, so controllerForCellNo can resolve a configured
     * port to the controller that owns it.
     */
    private Map<String, SerialBoardApi> serialPortControllers;
    /**
     * Every controller that is open. stop() closes each one and clears this list.
     */
    private List<SerialBoardApi> controllers;
    private IotManager iotClient;
    private Gson gson;
    private LocationHelper locationHelper;
    private BarcodeScanner scanner;
    /**
     * The UI-side listener. Every use is null-checked, so running without a callback only
     * suppresses notifications.
     */
    private TransactionCallback callback; //返回通知的回调接口

    private boolean checkEnabled;

    /**
     * Counts ticks of the local read timer. It is used only to thin out log output.
     */
    private int localReadStatusCount;

    /**
     * Interval, in milliseconds, passed to the timer's local-read schedule.
     */
    private final int localReadIntervalMs = 1000;
    /**
     * Delivers timer ticks to timerListener: the periodic local read and the 5 s read-cell
     * timeout.
     */
    private TransactionTimer timer;
    /**
     * Incremented on every onRequestFailed and cleared only by resetErrorCount.
     */
    private int errorCount;
    private final int defaultCellIndex = 0;

    public SerialConfig getConfig() {
        return config;
    }

    /**
     * The instance is created lazily, with no locking. Its constructor loads the stored bindings
     * but does not open any port; start() does that.
     */
    public static TransactionManager getInstance() {
        if (instance == null) {
            instance = new TransactionManager();
        }
        return instance;
    }

    /**
     * Fields with initializers, including the Handlers, are set up before this body runs. new
     * Handler() with no argument binds to the Looper of the calling thread, so the first
     * getInstance call must come from a thread that has one.
     */
    private TransactionManager() {
        storage = new DeviceConfig(IotApplication.getInstance());
        serialPortControllers = new HashMap<>();
        controllers = new ArrayList<>();

        // 周期计时器
        timer = new TransactionTimer(timerListener);
        // Needs storage to be set already. It also creates the gson instance that later binding
        // writes reuse.
        loadConfig();
    }

    private void loadConfig() {
        String codes = storage.getCellCodes();
        // IDENTITY naming keeps Java field names as the JSON keys, so the stored text round-trips
        // through CellInfoList unchanged.
        gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
        // The text is parsed in two steps, first into a tree and then into CellInfoList. If either
        // step yields null, the guards below supply empty objects.
        JsonObject element = gson.fromJson(codes, JsonObject.class);
        cellBindings = gson.fromJson(element, CellInfoList.class);
        // Together with the check below, this guarantees that cellBindings.getCells() is never
        // null for the rest of the class.
        if (cellBindings == null) {
            cellBindings = new CellInfoList();
        }
        if (cellBindings.getCells() == null) {
            cellBindings.setCells(new ArrayList<>());
        }
        cellIndexesByBarCode = groupCellsByBarCode(cellBindings);
    }

    /**
     * Groups in list order. For example, cells (1,"A"), (3,"A"), (2,"B") give {"A":[1,3],
     * "B":[2]}. A name listed twice with the same number appears twice in its list.
     */
    private Map<String, List<Integer>> groupCellsByBarCode(CellInfoList cellBindings) {
        Map<String, List<Integer>> result = new HashMap<>();
        for (CellInfo cell : cellBindings.getCells()) {
            List<Integer> cellIds;
            if (result.containsKey(cell.getCellName())) {
                cellIds = result.get(cell.getCellName());
            } else {
                cellIds = new ArrayList<>();
                result.put(cell.getCellName(), cellIds);
            }
            cellIds.add(cell.getCellNo());
        }
        return result;
    }

    /**
     * Replaces the whole binding list, then writes the full JSON back to storage, overwriting the
     * earlier value.
     */
    private void saveCellBindings(List<CellInfo> cellBindings) {
        this.cellBindings.setCells(cellBindings);
        String text = gson.toJson(this.cellBindings);
        storage.setCellCodes(text);
    }

    public void resetErrorCount() {
        errorCount = 0;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * With exactly one controller, every cell number maps to it regardless of its value. Otherwise
     * a cell belongs to the port whose range is [start, start + count): start 13 with count 12
     * covers 13 to 24. Returns null when no range matches, which onRequestCompleted checks for.
     */
    private SerialBoardApi controllerForCellNo(int cellNo) {
        if (controllers.size() == 1) {
            return controllers.get(0);
        }
        // The loop variable named config is only in scope inside the body, so the list expression
        // still reads the field this.config.
        for (SerialPortServiceConfig config : config.getSerialPortConfig().getSerialPortServiceConfigList()) {
            if (cellNo >= config.getStartCellNo() && cellNo < config.getStartCellNo() + config.getCellCount()) {
                return serialPortControllers.get(config.getSerialPort());
            }
        }
        return null;
    }

    /**
     * 停止
     */
    public void stop() {
        // Does nothing unless started. started stays true afterwards, so a later start() goes
        // through restart(), which calls stop() again and then clears the flag.
        if (started) {
            for (SerialBoardApi controller : controllers) {
                controller.close();
            }
            controllers.clear();
            serialPortControllers.clear();
            if (scanner != null) {
                scanner.close();
            }
            iotClient.close();
            stopLocalReadTimer();
            // Both timers are cancelled so that neither a periodic read nor a timeout fires into
            // controllers that have just been closed.
            cancelReadCellTimeout();
        }
    }

    /**
     * Set at the very end of start() and reset only by restart(). start() uses it to decide
     * whether to restart.
     */
    private boolean started;

    private SerialConfig createDefaultConfig() {
        return new SerialConfig();
    }

    public void restartWith(SerialConfig config) {
        restart(config, null);
    }

    /**
     * Ordering matters here. stop() closes the old controllers first, then started is cleared so
     * that the start() call below does a fresh start instead of calling restart again.
     */
    public void restart(SerialConfig config, SerialBoardApi client) {
        stop();
        if (config == null) {
            config = createDefaultConfig();
        }
        this.config = config;
        AppLogger.debug(Log.DEBUG, logTag, "重新初始化事务处理，配置信息为：" + config.toString());
        started = false;
        start(config, client);
    }

    /**
     * Uses null for the client, so start() builds controllers from the protocol version.
     */
    public void startWith(SerialConfig config) {
        start(config, null);
    }

    /**
     * A non-null client is used as the only single-port controller and skips the protocol switch.
     * When already started, this hands over to restart, which comes back here with started
     * cleared.
     */
    public void start(SerialConfig config, SerialBoardApi client) {
        if (started) {
            restart(config, client);
            return;
        }
        if (config == null) {
            config = createDefaultConfig();
        }
        this.config = config;
        // New map and list instances each start, so controllers from an earlier run are never
        // reused.
        serialPortControllers = new HashMap<>();
        controllers = new ArrayList<>();
        AppLogger.debug(Log.DEBUG, logTag, "启动事务处理，配置信息为：" + config.toString());
        //启动时把配置的服务器地址传给服务层
        ApiConstants.baseUrl = this.config.getServerUrl();

        // One status object per configured cell, created before any read so that handleSerialData
        // can index into the array as soon as results arrive.
        cells = new DoorGoodsStatus[config.getCellCount()];
        for (int i = 0; i < cells.length; i++) {
            DoorGoodsStatus status = new DoorGoodsStatus();
            status.setErrorCode(cellNoOfIndex(i));
            cells[i] = status;
        }
        // Stored globally before the controllers are built, so protocol code can read the version
        // through SerialPortConstants.
        SerialPortConstants.protocolVersion = config.getProtocolVersion();
        SerialBoardApi boardApi = client;
        if (boardApi == null) {
            // Version 1 and any unlisted version fall through to the default case. Version 3 with
            // a per-port list opens one controller per port and leaves boardApi null, so the
            // registration below adds nothing extra.
            switch (config.getProtocolVersion()) {
                case 2:
                    boardApi = new BracedFrameProtocol(serialListener, config.getDoorPort(), config.getDoorBaud(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 3:
                    if (config.getSerialPortConfig().getSerialPortServiceConfigList() != null && config.getSerialPortConfig().getSerialPortServiceConfigList().size() > 0) {
                        for (SerialPortServiceConfig serial : config.getSerialPortConfig().getSerialPortServiceConfigList()) {
                            // Each per-port controller uses a fixed 115200 baud rather than
                            // config.getDoorBaud().
                            SimpleBoardProtocol portController = new SimpleBoardProtocol(serialListener, serial.getSerialPort(), 115200, serial.getBoardInfoList());
                            controllers.add(portController);
                            serialPortControllers.put(serial.getSerialPort(), portController);
                        }
                    } else {
                        boardApi = new SimpleBoardProtocol(serialListener, config.getDoorPort(), config.getDoorBaud(), config.getSerialPortConfig().getAllBoardInfoList());
                    }
                    break;
                case 4:
                    boardApi = new GoodsReorderBoardProtocol(serialListener, config.getDoorPort(), config.getDoorBaud(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 5:
                    boardApi = new DoorStatusProtocol(serialListener, config.getDoorPort(), config.getDoorBaud(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 6:
                    boardApi = new CellBoardProtocol(serialListener, config.getDoorPort(), config.getDoorBaud(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                default:
                    boardApi = new XorBoardProtocol(serialListener, config.getDoorPort(), config.getDoorBaud(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
            }
        }
        // A single-port controller, either built above or passed in, is registered under the door
        // port.
        if (boardApi != null) {
            controllers.add(boardApi);
            serialPortControllers.put(config.getDoorPort(), boardApi);
        }
        // The barcode scanner is opened only when auto-detect is enabled, which is why stop()
        // null-checks it.
        if (config.isAutoDetect()) {
            scanner = new BarcodeScanner(config.getGoodsPort(), config.getGoodsBaud());
            scanner.setBarcodeListener(scanListener);
        }
        iotClient = new IotManager(iotListener);
        // Queues the first polling round. Its completions arrive through serialListener and keep
        // the polling going.
        readAllCellStatus();
        // Pushes the cache as it stands right after the reads are queued, so the UI has an array
        // to show from the start.
        if (callback != null) {
            callback.onCellStatusChanged(cells);
        }
        locationHelper = LocationHelper.getInstance();
        // Every location update is forwarded to the server as a 1002 report.
        locationHelper.setCallback(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationChanged(CellEvent event) {
                reportLocation(event.getLongitude(), event.getLatitude());
            }
        });
        // Re-arms the 5 s read timeout. If no read finishes in that window, onReadCellStatus
        // restarts the whole round.
        startReadCellTimeout();
        started = true;
    }

    /**
     * Starts the periodic local-read tick, which calls readAllCellStatus every
     * localReadIntervalMs.
     */
    private void startLocalReadTimer() {
        timer.startLocalReadStatusTimer(localReadIntervalMs);
    }

    /**
     * readAllCellStatus calls this at the start of every round, so a periodic tick never overlaps
     * a round that has just begun.
     */
    private void stopLocalReadTimer() {
        timer.cancelLocalReadStatusTimer();
    }

    public RequestCallback getSerialListener() {
        return serialListener;
    }

    /**
     * Receives the timer ticks. onSchedule ignores them; the other two callbacks both start a full
     * read round.
     */
    private TransactionTimer.TransactionTimerListener timerListener = new TransactionTimer.TransactionTimerListener() {
        @Override
        public void onSchedule() {
        }

        @Override
        public void onLocalReadStatus() {
            localReadStatusCount++;
            // Throttles the log. Counts 1000 and 2000 go to AppLogger, counts 100, 200 and other
            // multiples of 100 go to logcat, and all other counts are not logged.
            if (localReadStatusCount % 1000 == 0) {
                AppLogger.debug(Log.DEBUG, logTag, "读取格子状态次数：" + localReadStatusCount + "次");
            } else if (localReadStatusCount % 100 == 0) {
                Log.d(logTag, "读取格子状态次数：" + localReadStatusCount + "次");
            }

            readAllCellStatus();
        }


        @Override
        public void onReadCellStatus() {
            readAllCellStatus();
            cellStatusTimeoutCount++;
            if (cellStatusTimeoutCount % 100 == 0) {
                AppLogger.debug(Log.DEBUG, logTag, "读取格子状态超时：" + cellStatusTimeoutCount + "次");
            } else {
                Log.d(logTag, "读取格子状态超时：" + cellStatusTimeoutCount + "次");
            }

        }


    };

    /**
     * Used when a board is offline, in place of a read. It converts the cell to its door range,
     * locates the cache entry from the range's start and end, and stamps that entry with a start
     * time one second ahead of the end time (the current time).
     */
    private void scheduleDoorRead(int cellNo) {
        CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_READ_DOOR_STATUS);
        int index = cellIndexOf(range.getStart(), range.getEnd());
        DoorGoodsStatus status = cells[index];
        long time = Calendar.getInstance().getTimeInMillis();
        status.setStartTime(time + 1000);
        status.setEndTime(time);
    }

    /**
     * Ignores control commands. For reads, it drops the request from the round, then reports door
     * status for cells that handleSerialData just marked as changed and whose door status is 3 or
     * 4. When the round list becomes empty, it tells the listeners the round is over.
     */
    private void handleReadStatus(SerialPortRequestData data) {
        if (data.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS
                || data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS) {
            localReadRequests.remove(data);
            List<Integer> notify = new ArrayList<>();
            // Works on a copy of changedCellIndexes, which handleSerialData clears and refills on
            // every packet.
            notify.addAll(changedCellIndexes);
            for (int index : notify) {
                if (cells[index].getDoorStatus() == 3
                        || cells[index].getDoorStatus() == 4) {
                    // changedCellIndexes is filled only under protocol 4, so these reports come
                    // from this path only in that case. Other versions report directly from
                    // onLockStatusChanged.
                    reportDoorStatus(index);
                }
            }
            //读取完一轮的箱子
            if (localReadRequests.size() == 0) {
                if (statusListener != null) {
                    statusListener.onReadingChanged(false);
                }
                if (callback != null) {
                    callback.onCellStatusChanged(cells);
                }
            }
        }
    }

    public DoorGoodsStatus[] getCellStatuses() {
        return cells;
    }

    /**
     * Queues the next read for one board after a local packet completes or fails, and re-arms the
     * timeout. For protocol 3-style boards, a door read leads only to another door read, and a
     * goods read only to another goods read, so each kind keeps its own loop.
     */
    private void readCells(int boardNo, int cellNo, int count, CommandType command) {
        // A control command is read back by a read of its board that is already waiting, so it
        // starts no read loop of its own.
        boolean read = command == CommandType.COMMAND_READ_DOOR_STATUS || command == CommandType.COMMAND_READ_ALL_DOOR_STATUS
                || command == CommandType.COMMAND_READ_GOODS_STATUS || command == CommandType.COMMAND_READ_ALL_GOODS_STATUS;
        for (SerialPortRequestData waiting : localReadRequests) {
            if (!read && waiting.getBoardNo() == boardNo) {
                return;
            }
        }
        // Cancelling before starting gives the timeout a full 5 s from this completion, so it
        // fires only when the polling has stalled.
        cancelReadCellTimeout();
        startReadCellTimeout();
        // Protocols 1 and 6 re-read exactly the start index and length that the completed request
        // carried.
        if (config.getProtocolVersion() == 1) {
            localReadCell(boardNo, cellNo, count);
        } else if (config.getProtocolVersion() == 2) {
            // Protocol 2 always re-reads the whole board. For a board with 12 cells this is
            // localReadCell(board, 1, 12).
            localReadCell(boardNo, 1, config.getSerialPortConfig().getBoardCellCountByBoardNo(boardNo));
        } else if (config.getProtocolVersion() == 6) {
            localReadCell(boardNo, cellNo, count);
        } else {
            // For the other versions, the controller is chosen by absolute cell number, built from
            // the board and its local cell number.
            SerialBoardApi controller = controllerForCellNo(cellNoOf(boardNo, cellNo));
            if (controller.isBoardOnline(boardNo)) {
                // A goods-read completion returns null here, so it does not start a door read, and
                // the goods read below keeps that loop going.
                SerialPortRequestData data = command == CommandType.COMMAND_READ_GOODS_STATUS ? null : controller.readDoorStatus(boardNo, cellNo);
                if (data != null) {
                    data.setLocalRead(true);
                    localReadRequests.add(data);
                }
                // The goods loop runs only when goods detection is enabled. Door-read completions
                // are excluded so they do not start a second goods read.
                if (config.isGoodsDetect() && command != CommandType.COMMAND_READ_DOOR_STATUS && controller.isBoardOnline(boardNo)) {
                    SerialPortRequestData goodsData = controller.readAllDoorStatus(boardNo, cellNo);
                    if (goodsData != null) {
                        goodsData.setLocalRead(true);
                        localReadRequests.add(goodsData);
                    }
                }
            } else {
                // No request is queued for an offline board, so its polling stops until the next
                // full round.
                scheduleDoorRead(cellNoOf(boardNo, cellNo));
            }
        }
    }

    /**
     * The start index doubles as the cell number for choosing the controller. Start and length are
     * stored on the request so its completion can pass them back to handleSerialData and
     * readCells.
     */
    private void localReadCell(int boardNo, int startIndex, int length) {
        SerialBoardApi controller = controllerForCellNo(startIndex);
        if (controller.isBoardOnline(boardNo)) {
            SerialPortRequestData data = controller.readGoodsStatus(boardNo, startIndex, length);
            data.setLocalRead(true);
            data.setCellNoStartIndex(startIndex);
            data.setCellNoLength(length);
            localReadRequests.add(data);
        }
    }

    /**
     * Protocol 1 round: one goods read per lock board covering all of its cells.
     * cellIndexOf(board, 1) + 1 is the absolute number of the board's first cell. If that index is
     * 12, the start is 13.
     */
    private void localReadBoards(List<BoardInfo> boards) {
        for (BoardInfo board : boards) {
            SerialBoardApi controller = controllerForCellNo(cellIndexOf(board.getBoardNo(), 1) + 1);
            if (controller.isBoardOnline(board.getBoardNo())) {
                SerialPortRequestData data = controller.readGoodsStatus(board.getBoardNo(), 1, board.getCellCount());
                data.setLocalRead(true);
                data.setCellNoStartIndex(cellIndexOf(board.getBoardNo(), 1) + 1);
                data.setCellNoLength(board.getCellCount());
                localReadRequests.add(data);
            }
        }
    }


    /**
     * 读取格子状态
     */
    public void readAllCellStatus() {
        Log.d(logTag, "readCellStatus");
        if (statusListener != null) {
            statusListener.onReadingChanged(true);
        }
        stopLocalReadTimer();
        startReadCellTimeout();
        // After this clear, completions of earlier reads are no longer found in the round list, so
        // they cannot end the new round early.
        localReadRequests.clear();
        SerialPortConfig serialPortConfig = config.getSerialPortConfig();
        if (config.getProtocolVersion() == 1) {
            if (serialPortConfig.getLockBoardList() != null) {
                localReadBoards(serialPortConfig.getLockBoardList());
            }
        } else if (config.getProtocolVersion() == 6) {
            //协议版本为6时，物品状态按每6个格子批量读取
            if (serialPortConfig.getBoardInfoList() != null) {
                for (BoardInfo boardInfo : serialPortConfig.getBoardInfoList()) {
                    // Splits each board into chunks of six. With 14 cells, readCount = 2 + 1 = 3
                    // and leftCount = 2, giving reads at (1,6), (7,6) and (13,2). With 12 cells,
                    // leftCount 0 becomes 6, giving (1,6) and (7,6).
                    int readCount = boardInfo.getCellCount() / 6;
                    int leftCount = boardInfo.getCellCount() % 6;
                    if (leftCount > 0) {
                        readCount++;
                    }
                    if (leftCount == 0) {
                        leftCount = 6;
                    }
                    int offset = 0;
                    for (int i = 0; i < readCount; i++) {
                        int length = 6;
                        if (i == readCount - 1) {
                            length = leftCount;
                        }
                        // Every chunk goes through the controller that owns cell 1. Its start
                        // index and length are saved for handleSerialData.
                        SerialPortRequestData data = controllerForCellNo(1).readGoodsStatus(boardInfo.getBoardNo(), offset + 1, length);
                        data.setCellNoStartIndex(offset + 1);
                        data.setCellNoLength(length);
                        data.setLocalRead(true);
                        localReadRequests.add(data);
                        offset += 6;
                    }
                }
            }
        } else {
            if (serialPortConfig.getBoardInfoList() != null) {
                for (BoardInfo boardInfo : serialPortConfig.getBoardInfoList()) {
                    // For the other versions, each cell gets its own door read and, when goods
                    // detection is on, its own goods read, so a round queues up to two requests
                    // per cell.
                    for (int i = 0; i < boardInfo.getCellCount(); i++) { //单个查询
                        SerialBoardApi controller = controllerForCellNo(boardInfo.getBoardNo());
                        if (controller.isBoardOnline(boardInfo.getBoardNo())) {
                            SerialPortRequestData data = controller.readDoorStatus(boardInfo.getBoardNo(), i + 1);
                            if (data != null) {
                                data.setLocalRead(true);
                                localReadRequests.add(data);
                            }
                            if (config.isGoodsDetect() && controller.isBoardOnline(boardInfo.getBoardNo())) {
                                SerialPortRequestData doorData = controller.readAllDoorStatus(boardInfo.getBoardNo(), i + 1);
                                if (doorData != null) {
                                    doorData.setLocalRead(true);
                                    localReadRequests.add(doorData);
                                }
                            }
                        } else {
                            // An offline board gets timestamp bookkeeping instead of a request, so
                            // it adds nothing to the round list.
                            scheduleDoorRead(cellNoOf(boardInfo.getBoardNo(), i + 1));
                        }
                    }
                }
            }
        }
    }

    //#region 读取格子状态超时管理
    private int cellStatusTimeoutCount = 0;
    /**
     * Length of the stall window armed by startReadCellTimeout, in milliseconds.
     */
    private final int cellStatusTimeoutMs = 5000;

    private void startReadCellTimeout() {
        timer.startReadCellStatusTimeOutTimer(cellStatusTimeoutMs);
    }

    private void cancelReadCellTimeout() {
        timer.cancelReadCellStatusTimer();
    }
    //#endregion

    private final int doorOpenDelayMs = 15 * 1000;
    private final int heatDelayMs = 15000;

    /**
     * Cell indexes whose door status changed while the current packet was being handled. It is
     * cleared at the start of each handleSerialData and read right after by handleReadStatus.
     */
    private List<Integer> changedCellIndexes = new ArrayList<>();

    /**
     * Under protocol 4, it only records the cell for handleReadStatus. Otherwise, door status 3
     * sends a 1005 report and cancels any pending auto-close. Door status 1 sends a 1004 report
     * and, with auto-close on and goods status 2, schedules a close in 15 s.
     */
    private void onLockStatusChanged(int cellIndex) {
        int cellNo = cellNoOfIndex(cellIndex);
        DoorGoodsStatus status = cells[cellIndex];
        AppLogger.debug(Log.DEBUG, logTag, String.format("%d号格子锁状态变更为：%s", cellNo, status.getDoorText()));
        if (config.getProtocolVersion() == 4) {
            changedCellIndexes.add(cellIndex);
        } else {
            if (status.getDoorStatus() == 3) {
                reportDoorStatus(cellIndex);
                doorHandler.removeMessages(cellIndex);
            } else if (status.getDoorStatus() == 1) {
                reportGoodsStatus(cellIndex);
                if (config.isAutoCloseDoor() && status.getGoodsStatus() == 2) {
                    scheduleDoorClose(cellIndex, doorOpenDelayMs);
                }
            }
        }

    }

    /**
     * msg.what carries a cell index, so each cell has its own independent pending close. When the
     * message fires, the cell's door range is sent controlAllDoor with false.
     */
    private Handler doorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int cellIndex = msg.what;
            int cellNo = cellNoOfIndex(cellIndex);
            CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DOOR);
            controllerForCellNo(cellNo).controlAllDoor(range.getStart(), range.getEnd(), false);

        }
    };
    /**
     * Bridges IoT client events: connection changes go to the UI callback, and every incoming
     * message goes through onResponse.
     */
    private IotManager.Callback iotListener = new IotManager.Callback() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (callback != null) {
                callback.onIotConnectStatusChanged(connected);
            }
        }

        @Override
        public void onResult(IotRequest request, boolean ok) {

        }

        // A message equal to a request we are still waiting on is treated as its reply: the code
        // and message are copied onto the tracked copy, which is then dropped. Any other message
        // is treated as a new server command and dispatched.
        @Override
        public void onResponse(IotRequest request) {
            if (request == null) {
                return;
            }
            if (pendingIotRequests.contains(request)) {
                IotRequestData requestData = request.getRequestData();
                IotRequest previous = pendingIotRequests.get(pendingIotRequests.indexOf(request));
                previous.getRequestData().setCode(requestData.getCode());
                previous.getRequestData().setMsg(requestData.getMsg());
                pendingIotRequests.remove(previous);

                // Replies to command-5 reports with business code 1008 or 1009 (the codes
                // reportScanCode uses for mode 1 and the default mode) are handed to the UI
                // through onCodeFeedback.
                if (previous.getRequestData().getCommand() == 5) {
                    if (previous.getRequestData().getBusinessCode().equals("1008") || previous.getRequestData().getBusinessCode().equals("1009")) {
                        IotRequestData data = previous.getRequestData();
                        notifyCodeFeedback(data);
                    }
                }

            } else {
                // Tracked before it is dispatched, so a later message equal to it is taken as its
                // reply.
                pendingIotRequests.add(request);
                handleIotRequest(request);
            }
        }
    };

    /**
     * Sends business code 1004 with the cell number, the cached goods status and any business id
     * recorded for the cell. An empty string is sent when there is none.
     */
    private void reportGoodsStatus(int cellIndex) {
        int cellNo = cellNoOfIndex(cellIndex);
        AppLogger.debug(Log.DEBUG, logTag, "反馈" + cellNo + "号格子开门状态");
        String businessId = cellBusinessIds.get(cellNo);
        if (StringUtils.isEmpty(businessId)) {
            businessId = "";
        }
        IotRequestData data = newRequest(businessId, "1004");
        data.setCellId(cellNo);
        data.setGoodsStatus(cells[cellIndex].getGoodsStatus());
        sendIotRequest(data);
    }

    /**
     * Switches the cell's lights to match the new goods status first. With auto-close on, door
     * status 1 restarts the 15 s close timer, since both goods branches use the same delay; any
     * other door status cancels it. Finally it sends a 1010 report.
     */
    private void handleGoodsStatusChange(int cellIndex, int boardNo, int cellNo) {
        switchLightsByGoods(cells[cellIndex].getGoodsStatus(), boardNo, cellNo);
        int newStatus = cells[cellIndex].getGoodsStatus();
        int doorStatus = cells[cellIndex].getDoorStatus();
        if (config.isAutoCloseDoor()) {
            if (doorStatus == 1) {
                if (newStatus == 2) {
                    scheduleDoorClose(cellIndex, doorOpenDelayMs);
                } else {
                    scheduleDoorClose(cellIndex, doorOpenDelayMs);
                }
            } else {
                doorHandler.removeMessages(cellIndex);
            }
        }
        reportGoodsStatusChange(cellIndex);
        AppLogger.debug(Log.DEBUG, logTag, String.format("%d号格子物品状态变更为：%s", (cellIndex + 1), cells[cellIndex].getGoodsText()));
    }


    /**
     * Removing first keeps at most one pending close per cell. Two calls for cell index 4 leave a
     * single message, timed from the second call.
     */
    private void scheduleDoorClose(int cellIndex, int delayMS) {
        doorHandler.removeMessages(cellIndex);
        doorHandler.sendEmptyMessageDelayed(cellIndex, delayMS);
    }

    private void checkDoorRetry(int boardNo, int cellNo, int cellIndex) {
        if (config.isAutoCloseDoor() && cells[cellIndex].getDoorStatus() == 2) {
        }
    }

    /**
     * Updates the cache from one completed packet, by command. Door reads update door status,
     * goods reads update goods status, and a combined single-cell command updates door status and
     * four counters. Every change goes through the handlers that send reports, and
     * onHandlingChanged brackets the work.
     */
    private void handleSerialData(SerialPortRequestData data) {
        if (statusListener != null) {
            statusListener.onHandlingChanged(true);
        }
        // Cleared per packet so that handleReadStatus sees only the cells changed by this packet.
        changedCellIndexes.clear();
        int cellIndex;
        if (data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS) {
            //协议有查询单个格子和批量查询两种方式
            if (data.getDoorStatusCount() == 1 && data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS) {
                // A single-cell door read carries its own board and cell number, so exactly one
                // cache entry is touched.
                cellIndex = cellIndexOf(data.getBoardNo(), data.getCellNo());
                int oldDoor = cells[cellIndex].getDoorStatus();
                //同步门状态
                cells[cellIndex].updateDoorStatus(data.getDoorStatusList()[0]);
                if (oldDoor != cells[cellIndex].getDoorStatus()) {
                    onLockStatusChanged(cellIndex);
                    if (callback != null) {
                        callback.onDoorStatusChanged(cellIndex, data.getDoorStatusList()[0]);
                    }
                }
                checkDoorRetry(data.getBoardNo(), data.getCellNo(), cellIndex);
            } else {
                //协议版本为6时，从起始格子开始按返回的个数处理
                if (config.getProtocolVersion() == 6) {
                    for (int i = 0; i < data.getDoorStatusCount(); i++) {
                        cellIndex = cellIndexOf(data.getBoardNo(), data.getCellNoStartIndex() + i);
                        int oldDoor = cells[cellIndex].getDoorStatus();
                        cells[cellIndex].updateDoorStatus(data.getDoorStatusList()[i]);
                        if (oldDoor != cells[cellIndex].getDoorStatus()) {
                            onLockStatusChanged(cellIndex);
                            if (callback != null) {
                                callback.onDoorStatusChanged(cellNoOfIndex(cellIndex), data.getDoorStatusList()[i]);
                            }
                        }
                    }
                } else {
                    // Other batches start at cell 1 and are capped at the board's configured size.
                    // A length of 16 on a 12-cell board updates cells 1 to 12.
                    int boardCellCount = config.getSerialPortConfig().getBoardCellCountByBoardNo(data.getBoardNo());
                    int cellCount = data.getCellNoLength();
                    //不超过板子配置的格子数
                    if (cellCount > boardCellCount) {
                        cellCount = boardCellCount;
                    }
                    for (int i = 0; i < cellCount; i++) {
                        cellIndex = cellIndexOf(data.getBoardNo(), i + 1);
                        int oldDoor = cells[cellIndex].getDoorStatus();
                        cells[cellIndex].updateDoorStatus(data.getDoorStatusList()[i]);
                        if (oldDoor != cells[cellIndex].getDoorStatus()) {
                            onLockStatusChanged(cellIndex);
                            if (callback != null) {
                                callback.onDoorStatusChanged(cellNoOfIndex(cellIndex), data.getDoorStatusList()[i]);
                            }
                        }
                    }
                }
            }
        } else if (data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS) {
            // Protocol 4 reports several goods sensors per cell. The cell counts as 1 if any
            // sensor is HAS_GOODS and as 2 otherwise. [NO, HAS] gives 1, and all NO gives 2.
            if (config.getProtocolVersion() == 4) {
                cellIndex = cellIndexOf(data.getBoardNo(), data.getCellNo());
                int oldGoods = cells[cellIndex].getGoodsStatus();
                cells[cellIndex].setGoodsArray(data.getGoodsStatusList());
                int hasGoods = 2;
                for (GoodsStatus status : data.getGoodsStatusList()) {
                    if (status == GoodsStatus.HAS_GOODS) {
                        hasGoods = 1;
                    }
                }
                cells[cellIndex].setGoodsStatus(hasGoods);
                if (config.getProtocolVersion() == 4 && cellIndex == 2) {
                    AppLogger.debug(Log.DEBUG, logTag, "3号格子物品状态为" + (cells[cellIndex].getGoodsStatus() == 1 ? "有物品" : "无物品"));
                }
                // Light switching, auto-close handling and the 1010 report run only when the
                // combined value differs from what was cached.
                if (oldGoods != hasGoods) {
                    handleGoodsStatusChange(cellIndex, data.getBoardNo(), data.getCellNo());
                }
            } else {
                // For other versions, a single result updates one cell. A batch follows the same
                // start-at-1, capped-to-board rule as door reads.
                if (data.getGoodsStatusCount() == 1) {
                    cellIndex = cellIndexOf(data.getBoardNo(), data.getCellNo());
                    int oldGoods = cells[cellIndex].getGoodsStatus();
                    //刷新当前格子的物品状态
                    cells[cellIndex].updateGoodsStatus(data.getGoodsStatusList()[0]);
                    if (oldGoods != cells[cellIndex].getGoodsStatus()) {
                        handleGoodsStatusChange(cellIndex, data.getBoardNo(), data.getCellNo());
                    }
                } else {
                    int boardCellCount = config.getSerialPortConfig().getBoardCellCountByBoardNo(data.getBoardNo());
                    int cellCount = data.getCellNoLength();
                    //不超过板子配置的格子数
                    if (cellCount > boardCellCount) {
                        cellCount = boardCellCount;
                    }
                    for (int i = 0; i < cellCount; i++) {
                        cellIndex = cellIndexOf(data.getBoardNo(), i + 1);
                        int oldGoods = cells[cellIndex].getGoodsStatus();
                        cells[cellIndex].updateGoodsStatus(data.getGoodsStatusList()[i]);
                        if (oldGoods != cells[cellIndex].getGoodsStatus()) {
                            handleGoodsStatusChange(cellIndex, data.getBoardNo(), i + 1);
                        }
                    }
                }
            }
        } else if (data.getCommand() == CommandType.COMMAND_SINGLE_CELL_MULTI_COMMAND) {
            //控制集合单指令
            CommandResult result = data.getCommandResult();
            // The door is marked 1 only when an open was requested and the door control succeeded.
            // The four counters follow resolveSwitch, so a failed action leaves the earlier value.
            SingleCellCommand command = data.getSingleCellCommand();
            cellIndex = cellIndexOf(data.getBoardNo(), data.getCellNo());
            DoorGoodsStatus status = cells[cellIndex];

            if (command.getOpenDoor() == DoorAction.OPEN && result.getDoorControl() == ResultStatus.SUCCESS) {
                status.setDoorStatus(1);
            }
            status.setDoorCount(resolveSwitch(command.getOpenLight(), status.getDoorCount(), result.getLightControl()));
            status.setGoodsCount(resolveSwitch(command.getOpenDisinfectLight(), status.getGoodsCount(), result.getDisinfectLightControl()));
            status.setRowCount(resolveSwitch(command.getOpenBackgroundLight(), status.getRowCount(), result.getBackLightControl()));
            status.setColumnCount(resolveSwitch(command.getOpenHeating(), status.getColumnCount(), result.getHeatingControl()));
        }
        if (statusListener != null) {
            statusListener.onHandlingChanged(false);
        }
    }

    /**
     * Converts a board and board-local cell number into the zero-based cache index, using the
     * serial port configuration.
     */
    private int cellIndexOf(int boardNo, int cellNo) {
        return config.getSerialPortConfig().calculateCellIndex(boardNo, cellNo);
    }

    /**
     * Accepts 1-based ids within the cache. With 24 cells, ids 1 to 24 pass and 0 or 25 are
     * rejected, which keeps cells[cellId - 1] in bounds.
     */
    private boolean isValidCellId(int cellId) {
        return cells != null && cellId >= 1 && cellId <= cells.length;
    }

    /**
     * Converts a board and board-local cell number into the absolute cell number used for choosing
     * a controller.
     */
    private int cellNoOf(int boardNo, int cellNo) {
        return config.getSerialPortConfig().calculateCellNo(boardNo, cellNo);
    }

    /**
     * Converts a zero-based cache index back into the configured cell number used in reports and
     * logs.
     */
    private int cellNoOfIndex(int cellIndex) {
        return config.getSerialPortConfig().convertCellIndexToCellNo(cellIndex);
    }

    /**
     * Returns 1 after a successful OPEN and 2 after a successful CLOSE. Any failure, or an action
     * other than OPEN or CLOSE, returns the current value unchanged. OPEN with FAIL on a value of
     * 2 stays 2.
     */
    private int resolveSwitch(DoorAction door, int value, ResultStatus status) {
        if (door == DoorAction.OPEN) {
            return status == ResultStatus.SUCCESS ? 1 : value;
        } else if (door == DoorAction.CLOSE) {
            return status == ResultStatus.SUCCESS ? 2 : value;
        } else {
            return value;
        }
    }

    /**
     * With goods status 1, it turns heating off, the light on and freezing off. Any other status
     * only turns the light off. The controller is chosen by the cell's absolute number.
     */
    private void switchLightsByGoods(int goodsStatus, int boardNo, int cellNo) {
        SerialBoardApi controller = controllerForCellNo(cellNoOf(boardNo, cellNo));
        if (goodsStatus == 1) {//有物品状态
            controller.controlHeating(boardNo, cellNo, false);
            controller.controlLight(boardNo, cellNo, true);
            controller.controlFreezing(boardNo, cellNo, false);
        } else {
            controller.controlLight(boardNo, cellNo, false);
        }
    }

    /**
     * Removes one finished packet from its request's list. Only when the last packet for that id
     * is done does the server get an answer. The map entries stay afterwards, holding an empty
     * list.
     */
    private void completeServerRequest(SerialPortRequestData data) {
        //该请求生成的串口数据包都完成后再处理服务器请求
        if (iotRequestById.containsKey(data.getServerRequestId())) {
            IotRequest request = iotRequestById.get(data.getServerRequestId());
            if (serverRequestData.containsKey(data.getServerRequestId())) {
                List<SerialPortRequestData> requests = serverRequestData.get(data.getServerRequestId());
                requests.remove(data);
                if (requests.size() == 0) {
                    handleDeviceRequest(request);
                }
            }
        }
    }

    /**
     * Answers a server request from the current cache. Command 1 without a business id returns the
     * full device state; with one, it sends per-cell 1004 reports. Commands 2 and 3 fill in
     * front-door status only.
     */
    private void handleDeviceRequest(IotRequest iotRequest) {
        switch (iotRequest.getRequestData().getCommand()) {
            case 1:
                if (StringUtils.isEmpty(iotRequest.getRequestData().getBusinessId())) {
                    reportDeviceState(iotRequest);
                } else {
                    reportLockGoods(iotRequest);
                }
                break;
            case 2:
                //批量状态查询，根据格子状态生成返回请求
                for (IotCell cell : iotRequest.getRequestData().getDevice().getCells()) {
                    if (!isValidCellId(cell.getCellId())) {
                        continue;
                    }
                    cell.setFrontDoor(cells[cell.getCellId() - 1].getDoorStatus());
                }
                iotRequest.setWithGoodsStatus(config.isGoodsDetect());
                iotClient.reportDevice(iotRequest);
                break;
            case 3:
                //全部状态查询，根据格子状态生成返回请求
                IotDevice device = new IotDevice();
                // The local list shadows the cells field, so the loop below reads the cache
                // through this.cells.
                List<IotCell> cells = new ArrayList<>();
                for (int i = 0; i < config.getCellCount(); i++) {
                    IotCell cell = new IotCell();
                    cell.setCellId(i + 1);
                    cells.add(cell);
                }
                device.setCells(cells);
                iotRequest.getRequestData().setDevice(device);
                for (IotCell cell : iotRequest.getRequestData().getDevice().getCells()) {
                    cell.setFrontDoor(this.cells[cell.getCellId() - 1].getDoorStatus());
                }
                iotRequest.setWithGoodsStatus(config.isGoodsDetect());
                iotClient.reportDevice(iotRequest);
                break;
        }
    }

    //#region 物码分离上报
    private void sendIotRequest(IotRequestData requestData) {
        IotRequest request = new IotRequest();
        request.setRequestId(requestData.getRequestId());
        request.setRequestData(requestData);
        request.setTopic(IotApplication.PUB_TOPIC);
        pendingIotRequests.add(request);
        request.setWithGoodsStatus(config.isGoodsDetect());
        iotClient.reportStatus(request);
    }

    /**
     * The request id is the current time in milliseconds as a string, so two reports built in the
     * same millisecond share an id. readDeviceName reads the device file on every call.
     */
    private IotRequestData newRequest(String businessNo, String businessCode) {
        IotRequestData data = new IotRequestData();
        data.setBusinessId(businessNo);
        data.setBusinessCode(businessCode);
        data.setRequestId((new Date().getTime() + ""));
        data.setCommand(5);
        data.setProductKey(storage.getProductKey());
        data.setDeviceName(readDeviceName());
        return data;
    }

    /**
     * Business code 1002, with no business id.
     */
    private void reportLocation(double longitude, double latitude) {
        AppLogger.debug(Log.DEBUG, logTag, "反馈位置信息：经度为" + longitude + "，纬度为：" + latitude);
        IotRequestData requestData = newRequest("", "1002");
        requestData.setLongitude(longitude);
        requestData.setLatitude(latitude);
        sendIotRequest(requestData);
    }

    /**
     * Business code 1001, with no business id. It is sent for every failed serial packet that is
     * not a local read.
     */
    private void reportException(String errorMessage) {
        AppLogger.debug(Log.DEBUG, logTag, "反馈异常信息：" + errorMessage);
        IotRequestData requestData = newRequest("", "1001");
        requestData.setExceptionMessage(errorMessage);
        sendIotRequest(requestData);
    }

    /**
     * Maps the mode to a business code: 1 gives 1009, 3 gives 1006, 4 gives 1011, and any other
     * mode, including 2, gives 1008.
     */
    public void reportScanCode(String barCode, int mode) {
        AppLogger.debug(Log.DEBUG, logTag, "反馈扫码信息：" + barCode);
        String businessCode = "1008";
        if (mode == 1) {
            businessCode = "1009";
        } else if (mode == 3) {
            businessCode = "1006";
        } else if (mode == 4) {
            businessCode = "1011";
        }
        IotRequestData requestData = newRequest("", businessCode);
        requestData.setBarCode(barCode);
        sendIotRequest(requestData);
    }


    /**
     * For each valid cell whose cached door status is 1 or 2, sends a separate 1004 report
     * carrying the lock command's business id and the cell's goods status. Cells with any other
     * door status produce nothing.
     */
    private void reportLockGoods(IotRequest request) {
        IotRequestData requestData = request.getRequestData();
        for (IotCell cell : requestData.getDevice().getCells()) {
            if (!isValidCellId(cell.getCellId())) {
                continue;
            }
            if (cells[cell.getCellId() - 1].getDoorStatus() == 1
                    || cells[cell.getCellId() - 1].getDoorStatus() == 2) {
                IotRequestData data = newRequest(requestData.getBusinessId(), "1004");
                data.setGoodsStatus(cells[cell.getCellId() - 1].getGoodsStatus());
                IotRequest iotRequest = new IotRequest();
                iotRequest.setRequestData(data);
                iotRequest.setTopic(request.getTopic());
                data.setProductKey(storage.getProductKey());
                data.setDeviceName(readDeviceName());
                data.setCellId(cell.getCellId());
                sendIotRequest(data);
            }
        }
    }


    /**
     * Fills the request's own device object and sends it back. The four counters that
     * handleSerialData updates through resolveSwitch go out as flood light, sterilamp, back light
     * and warm.
     */
    private void reportDeviceState(IotRequest request) {
        IotDevice device = request.getRequestData().getDevice();
        device.setProductKey(storage.getProductKey());
        device.setDeviceName(readDeviceName());
        for (IotCell cell : device.getCells()) {
            if (!isValidCellId(cell.getCellId())) {
                continue;
            }
            cell.setFrontDoor(cells[cell.getCellId() - 1].getDoorStatus());
            cell.setInfrared(cells[cell.getCellId() - 1].getGoodsStatus());
            cell.setFloodLight(cells[cell.getCellId() - 1].getDoorCount());
            cell.setSterilamp(cells[cell.getCellId() - 1].getGoodsCount());
            cell.setBackLight(cells[cell.getCellId() - 1].getRowCount());
            cell.setWarm(cells[cell.getCellId() - 1].getColumnCount());
        }
        request.setWithGoodsStatus(config.isGoodsDetect());
        iotClient.reportDevice(request);
    }

    /**
     * Business code 1005. It is called from onLockStatusChanged for door status 3 and from
     * handleReadStatus under protocol 4.
     */
    public void reportDoorStatus(int cellIndex) {
        int cellNo = cellNoOfIndex(cellIndex);
        AppLogger.debug(Log.DEBUG, logTag, "反馈" + cellNo + "号格子关门状态");
        String businessId = cellBusinessIds.get(cellNo);
        if (StringUtils.isEmpty(businessId)) {
            businessId = "";
        }
        IotRequestData data = newRequest(businessId, "1005");
        data.setCellId(cellNo);
        data.setGoodsStatus(cells[cellIndex].getGoodsStatus());
        sendIotRequest(data);
    }

    /**
     * Uses cellIndex + 1 both as the reported cell id and as the key for the business id. Business
     * code 1010.
     */
    public void reportGoodsStatusChange(int cellIndex) {
        String businessId = cellBusinessIds.get(cellIndex + 1);
        if (StringUtils.isEmpty(businessId)) {
            businessId = "";
        }
        IotRequestData data = newRequest(businessId, "1010");
        data.setCellId(cellIndex + 1);
        data.setGoodsStatus(cells[cellIndex].getGoodsStatus());
        AppLogger.debug(Log.DEBUG, logTag, "反馈" + (cellIndex + 1) + "号格子物品状态变化，物品状态为" + cells[cellIndex].getGoodsText());
        sendIotRequest(data);
    }


    /**
     * Passes the server's reply to a scan report on to the UI.
     */
    private void notifyCodeFeedback(IotRequestData data) {
        if (callback != null) {
            callback.onCodeFeedback(data);
        }
    }


    /**
     * Dispatches a server command by number. Commands not listed here are ignored and get no
     * answer.
     */
    public void handleIotRequest(IotRequest request) {
        switch (request.getRequestData().getCommand()) {
            case 1: //锁格子
                // Remove-then-put replaces any earlier request with the same id, so
                // completeServerRequest always answers the latest one.
                iotRequestById.remove(request.getRequestId());
                iotRequestById.put(request.getRequestId(), request);
                // The answer is sent later, once every serial packet queued for this request id
                // has finished.
                applyCellCommands(request.getRequestId(), request.getRequestData().getBusinessId(), request.getRequestData().getDevice().getCells());
                break;
            case 2:
                //查询指定格子状态
                reportCellStatus(request, false);
                break;
            case 3:
                //查询所有格子状态
                reportCellStatus(request, true);
                break;
            case 6: //绑定设备编号
                updateBarCodes(request);
                break;
            case 7:
                //执行所有门的开门操作
                AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, "接收到服务器下发的开所有门的指令");
                startDoorTest(true);
                break;
            case 8:
                AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, "接收到服务器下发的开所有加热的指令");
                setAllHeating(true);
                break;
            case 9:
                AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, "接收到服务器下发的关所有加热的指令");
                setAllHeating(false);
                break;
            case 10:
                AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, "接收到服务器下发的开所有照明灯的指令");
                startAmbientTest(true);
                break;
            case 11:
                AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, "接收到服务器下发的关所有照明灯的指令");
                startAmbientTest(false);
                break;
        }
    }

    /**
     * Binds every listed cell to the request's barcode. Remove-then-add relies on CellInfo.equals
     * to replace an earlier binding, then the index is rebuilt, the whole list is persisted and
     * the server gets an ack.
     */
    private void updateBarCodes(IotRequest request) {
        String barCode = request.getRequestData().getBarCode();
        for (IotCell cell : request.getRequestData().getDevice().getCells()) {
            CellInfo cellInfo = new CellInfo(cell.getCellId(), barCode);
            cellBindings.getCells().remove(cellInfo);
            cellBindings.getCells().add(cellInfo);
        }
        cellIndexesByBarCode = groupCellsByBarCode(cellBindings);
        storage.setCellCodes(gson.toJson(cellBindings));
        iotClient.sendAck(request);
    }

    /**
     * Answers from the cache immediately, without reading the boards. For all cells, it builds the
     * list 1 to cellCount. Each valid cell gets door and goods status, and an empty business id
     * clears the business code.
     */
    private void reportCellStatus(IotRequest request, boolean allCells) {
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("接收到服务器下发的读取格子状态指令：");
        if (allCells) {
            IotDevice device = new IotDevice();
            List<IotCell> cells = new ArrayList<>();
            for (int i = 0; i < config.getCellCount(); i++) {
                IotCell cell = new IotCell();
                cell.setCellId(i + 1);
                cells.add(cell);
            }
            device.setCells(cells);
            request.getRequestData().setDevice(device);
            logInfo.append("全部格子");
        }
        for (IotCell cell : request.getRequestData().getDevice().getCells()) {
            if (!isValidCellId(cell.getCellId())) {
                continue;
            }
            DoorGoodsStatus status = this.cells[cell.getCellId() - 1];
            cell.setFrontDoor(status.getDoorStatus());
            cell.setInfrared(status.getGoodsStatus());
            if (!allCells) {
                logInfo.append((cell.getCellId() + 1) + "号格子 ");
            }
        }
        if (StringUtils.isEmpty(request.getRequestData().getBusinessId())) {
            request.getRequestData().setBusinessCode("");
        }
        request.setWithGoodsStatus(config.isGoodsDetect());
        iotClient.reportDevice(request);
        AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, logInfo.toString());
    }

    /**
     * Records the business id for each valid cell, then sends the door, light, background-light
     * and heating actions the cell asks for. Each packet is registered under requestId, so the
     * server is answered only after all of them finish.
     */
    private void applyCellCommands(String requestId, String businessNo, List<IotCell> cells) {
        //更新格子的业务流水号，报告格子状态时需要附上
        for (IotCell cell : cells) {
            if (!isValidCellId(cell.getCellId())) {
                continue;
            }
            // A blank business number leaves the cell's existing id in place.
            if (StringUtils.isNotEmpty(businessNo)) {
                if (cellBusinessIds.containsKey(cell.getCellId())) {
                    cellBusinessIds.remove(cell.getCellId());
                }
                cellBusinessIds.put(cell.getCellId(), businessNo);
            }
            StringBuilder info = new StringBuilder();
            info.append("接收到服务器下发的控制指令：" + cell.getCellId() + "号格子指令为：");
            SingleCellCommand command = buildSingleCellCommand(cell);
            SerialBoardApi controller = controllerForCellNo(cell.getCellId());
            if (command.getOpenDoor() != DoorAction.OTHER) {
                info.append("开前门 ");
                CellRange range = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_DOOR);
                // Any action other than OTHER leads to an open command here, so a close request
                // for the front door is also sent as controlAllDoor with true.
                SerialPortRequestData commandData = controller.controlAllDoor(range.getStart(), range.getEnd(), true);
                commandData.setLocalRead(false);
                addServerRequest(requestId, commandData);
                // On protocol 1, opening a door also schedules the cell's light to switch off
                // after 12 s. The message what is 2, which matches lightMsg.
                if(config.getProtocolVersion() == 1){
                    Message msg = new Message();
                    msg.what = 2;
                    Intent intent = new Intent();
                    intent.putExtra("boardCellNo", getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_LIGHT));
                    msg.obj = intent;
                    localLightHandler.sendMessageDelayed(msg, delayedLightMs);
                }
            }
            if (command.getOpenLight() != DoorAction.OTHER) {
                info.append(command.getOpenLight() == DoorAction.OPEN ? "开" : "关");
                info.append("照明灯 ");
                CellRange range = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_LIGHT);
                SerialPortRequestData commandData = controller.controlLight(range.getStart(), range.getEnd(), command.getOpenLight() == DoorAction.OPEN);
                commandData.setLocalRead(false);
                addServerRequest(requestId, commandData);
            }
            if (command.getOpenBackgroundLight() != DoorAction.OTHER) {
                info.append(command.getOpenBackgroundLight() == DoorAction.OPEN ? "开" : "关");
                info.append("后厨灯 ");
                // Background-light commands reach the board only in test mode. Outside it, they
                // are only logged.
                if (config.isTestMode()) {
                    CellRange range = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
                    SerialPortRequestData bgData = controller.controlFreezing(range.getStart(), range.getEnd(), command.getOpenBackgroundLight() == DoorAction.OPEN);
                    bgData.setLocalRead(false);
                    addServerRequest(requestId, bgData);
                    if (config.getProtocolVersion() == 1) {
                        // On protocol 1, opening the background light schedules it off after 12 s
                        // (what 1, backgroundLightMsg) and switches the cell light on at once.
                        // That light packet is marked local and not tied to the request.
                        if (command.getOpenBackgroundLight() == DoorAction.OPEN) {
                            Message msg = new Message();
                            msg.what = 1;
                            Intent intent = new Intent();
                            intent.putExtra("boardCellNo", range);
                            msg.obj = intent;
                            localLightHandler.sendMessageDelayed(msg, delayedLightMs);
                            CellRange lightRange = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_LIGHT);
                            controller.controlLight(lightRange.getStart(), lightRange.getEnd(), true).setLocalRead(true);
                        }
                    }
                }
            }
            if (command.getOpenHeating() != DoorAction.OTHER) {
                info.append(command.getOpenHeating() == DoorAction.OPEN ? "开" : "关");
                info.append("加热");
                CellRange range = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_HEATING);
                // Heating is sent through controlDoor on the heating range.
                SerialPortRequestData heatData = controller.controlDoor(range.getStart(), range.getEnd(), command.getOpenHeating() == DoorAction.OPEN);
                heatData.setLocalRead(false);
                addServerRequest(requestId, heatData);
            }
            AppLogger.debug(AppLogger.LEVEL_DEBUG, logTag, info.toString());
        }
    }

    /**
     * Translates the server's numeric fields into actions. The disinfect light is forced to CLOSE
     * whenever the cached goods status is 1, whatever the server asked.
     */
    private SingleCellCommand buildSingleCellCommand(IotCell cell) {
        SingleCellCommand command = new SingleCellCommand();
        command.setOpenDoor(toDoorSwitch(cell.getFrontDoor()));
        //格子有物品时关闭消毒灯
        if (cells[cell.getCellId() - 1].getGoodsStatus() == 1) {
            command.setOpenDisinfectLight(DoorAction.CLOSE);
        } else {
            command.setOpenDisinfectLight(toDoorSwitch(cell.getSterilamp()));
        }
        command.setOpenLight(toDoorSwitch(cell.getFloodLight()));
        command.setOpenBackgroundLight(toDoorSwitch(cell.getBackLight()));
        command.setOpenHeating(toDoorSwitch(cell.getWarm()));
        command.setOpenFreezing(toDoorSwitch(cell.getFreeze()));
        return command;
    }

    /**
     * 1 gives OPEN and 2 gives CLOSE. Any other value, such as 0, gives OTHER, which callers treat
     * as leaving that part alone.
     */
    private DoorAction toDoorSwitch(int status) {
        if (status == 1) {
            return DoorAction.OPEN;
        } else if (status == 2) {
            return DoorAction.CLOSE;
        } else {
            return DoorAction.OTHER;
        }
    }

    /**
     * Converts a cell number into the board-level range for the given command type, using the
     * serial port configuration.
     */
    private CellRange getBoardCellNo(int cellNo, CommandType commandType) {
        return config.getSerialPortConfig().convertCellNoToBoardCellNo(cellNo, commandType);
    }

    /**
     * The same packet object goes into the pending list and the per-request list, so the server
     * request id stamped here can be read back from either one.
     */
    private void addServerRequest(String requestId, SerialPortRequestData data) {
        pendingServerRequests.add(data);
        data.setServerRequestId(requestId);
        if (serverRequestData.containsKey(requestId)) {
            serverRequestData.get(requestId).add(data);
        } else {
            List<SerialPortRequestData> list = new ArrayList<>();
            list.add(data);
            serverRequestData.put(requestId, list);
        }
    }

    //#region 串口服务管理
    private RequestCallback serialListener = new RequestCallback() {
        // onRequestCompleted handles both local reads and server control packets. Local packets
        // update the cache and queue the next read. Server packets are matched to their request,
        // and unmatched batch reads go straight to the UI.
        @Override
        public void onRequestCompleted(SerialPortRequestData data) {
            if (data == null) {
                return;
            }
            int cellNo = cellNoOf(data.getBoardNo(), data.getCellNo());
            // Completions whose cell maps to no controller are logged and dropped, so no step
            // below runs for them.
            if (controllerForCellNo(cellNo) == null) {
                AppLogger.error(Log.DEBUG, logTag, "cellNo = " + cellNo + ", boardNo = " + data.getBoardNo() + ", cellNo = " + data.getCellNo() + ", serial port service is null");
                return;
            }
            if (data.isLocalRead()) {
                if (!data.isSuccess()) {
                    // A local packet that finished without success is read again at once, with no
                    // change to the cache.
                    readCells(data.getBoardNo(), data.getCellNoStartIndex(), data.getCellNoLength(), data.getCommand());
                } else {
                    // The completed object may be a different instance that is only equal to the
                    // queued one. Start index and length are copied from the queued copy, because
                    // batch handling and readCells need them.
                    if (localReadRequests.contains(data)) {
                        SerialPortRequestData previous = localReadRequests.get(localReadRequests.indexOf(data));
                        data.setCellNoStartIndex(previous.getCellNoStartIndex());
                        data.setCellNoLength(previous.getCellNoLength());
                    }

                    // The order matters. handleSerialData fills changedCellIndexes,
                    // handleReadStatus consumes them and may end the round, and readCells then
                    // queues the next read for the board.
                    handleSerialData(data);
                    handleReadStatus(data);
                    readCells(data.getBoardNo(), data.getCellNoStartIndex(), data.getCellNoLength(), data.getCommand());
                }
            } else {
                // The server request id is copied from the packet that was sent, then the packet
                // is dropped from pending. Packets without an id do not count towards any server
                // request.
                if (pendingServerRequests.contains(data)) {
                    data.setServerRequestId(pendingServerRequests.get(pendingServerRequests.indexOf(data)).getServerRequestId());
                    pendingServerRequests.remove(data);
                    if (StringUtils.isNotEmpty(data.getServerRequestId())) {
                        completeServerRequest(data);
                    }

                } else if (data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS) {
                    if (callback != null) {
                        callback.onDoorStatusRead(data.getDoorStatusList(), data.getDoorStatusCount());
                    }

                } else if (data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS) {
                    if (callback != null) {
                        callback.onGoodsStatusRead(data.getGoodsStatusList(), data.getGoodsStatusCount());
                    }

                }
            }
        }

        // onRequestFailed counts every failure. A failed local read is dropped from the round and
        // read again. Any other failed packet is reported to the server as a 1001 exception with
        // the error text.
        @Override
        public void onRequestFailed(SerialPortRequestData data, ErrorCode error) {
            errorCount++;
            AppLogger.error(Log.DEBUG, logTag, "串口通讯异常：本地读取 = " + data.isLocalRead() + "错误信息为：" + error.getErrorMessage() + "，指令：" + data.getCommand() + "，控制板编号：" + data.getBoardNo() + "，格子编号：" + data.getCellNo());
            if (data.isLocalRead()) {
                if (data.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS
                        || data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS) {

                    localReadRequests.remove(data);
                    readCells(data.getBoardNo(), data.getCellNoStartIndex(), data.getCellNoLength(), data.getCommand());
                }
            } else {
                //上报错误信息
                reportException(error.getErrorMessage());
            }
        }

        // Forwards the list of boards a controller found to the UI unchanged.
        @Override
        public void onBoardCheckFinished(List<Integer> boards) {
            if (callback != null) {
                callback.onBoardChecked(boards);
            }
        }


    };
    //#endregion

    //#region 调试命令

    public void startDoorTest(boolean auto) {
        runDoorTest();
    }

    private int doorTestIndex;

    /**
     * Opens the doors one at a time, from the first cell index to the last, 500 ms apart.
     */
    public void runDoorTest() {
        AppLogger.debug(Log.VERBOSE, logTag, "测试门");
        doorTestIndex = 0;
        doorTestStep();
    }

    /**
     * Each step opens one door and schedules the next. With three cells, steps open indexes 0, 1
     * and 2, and the fourth step does nothing and stops. removeMessages drops any queued step
     * first, so at most one sequence is pending.
     */
    private void doorTestStep() {
        doorTestHandler.removeMessages(0);
        if (doorTestIndex < config.getCellCount()) {
            doorTestIndex++;
            int cellNo = cellNoOfIndex(doorTestIndex - 1);
            CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DOOR);
            SerialBoardApi controller = controllerForCellNo(cellNo);
            // The range start is passed where a board number is expected. Offline boards are
            // skipped but the sequence still advances.
            if (controller.isBoardOnline(range.getStart())) {
                controller.controlAllDoor(range.getStart(), range.getEnd(), true).setLocalRead(true);
            }
            doorTestHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Each message runs the next step of the door sequence.
     */
    private Handler doorTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            doorTestStep();
        }
    };


    public void stopAllTests() {

    }

    private int ambientTestIndex;
    private boolean ambientTestFlag;

    /**
     * Switches every cell's light on or off, cell number 1 up to getCellCount(), one cell every
     * 500 ms.
     */
    public void startAmbientTest(boolean openLight) {
        ambientTestIndex = 0;
        ambientTestFlag = openLight;
        ambientTestStep();
    }

    /**
     * Each step sets one cell and schedules the next while more cells remain. With three cells,
     * calls set cells 1, 2 and 3, and no message follows the third.
     */
    private void ambientTestStep() {
        setLight((ambientTestIndex + 1), ambientTestFlag);
        if (ambientTestIndex + 1 < getCellCount()) {
            ambientTestHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Advances the index before the step, so each message handles the next cell number.
     */
    private Handler ambientTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ambientTestIndex++;
            ambientTestStep();
        }
    };


    private int lightTestIndex;

    /**
     * The auto flag is ignored. Lights each cell in turn for one second.
     */
    public void startLightTest(boolean auto) {
        AppLogger.debug(Log.VERBOSE, logTag, "测试照明灯");
        lightTestIndex = 0;
        lightTestStep();
    }

    /**
     * Turns the previous cell's light off, the current one on, and waits one second. With two
     * cells: on(c1), then off(c1) and on(c2), then a final call turns c2 off with no further
     * message.
     */
    private void lightTestStep() {
        lightTestHandler.removeMessages(0);
        if (lightTestIndex < config.getCellCount()) {
            if (lightTestIndex > 0) {
                int preNo = cellNoOfIndex(lightTestIndex - 1);
                CellRange preRange = getBoardCellNo(preNo, CommandType.COMMAND_CONTROL_LIGHT);
                SerialBoardApi preController = controllerForCellNo(preNo);
                if (preController.isBoardOnline(preRange.getStart())) {
                    preController.controlLight(preRange.getStart(), preRange.getEnd(), false).setLocalRead(true);
                }
            }
            lightTestIndex++;
            int cellNo = cellNoOfIndex(lightTestIndex - 1);
            CellRange curRange = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_LIGHT);
            SerialBoardApi controller = controllerForCellNo(cellNo);
            if (controller.isBoardOnline(curRange.getStart())) {
                controller.controlLight(curRange.getStart(), curRange.getEnd(), true).setLocalRead(true);
            }
            lightTestHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            int nextNo = cellNoOfIndex(lightTestIndex - 1);
            CellRange nextRange = getBoardCellNo(nextNo, CommandType.COMMAND_CONTROL_LIGHT);
            SerialBoardApi controller = controllerForCellNo(nextNo);
            if (controller.isBoardOnline(nextRange.getStart())) {
                controller.controlLight(nextRange.getStart(), nextRange.getEnd(), false).setLocalRead(true);
            }
        }
    }

    /**
     * Each message runs the next step of the light sequence.
     */
    private Handler lightTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            lightTestStep();
        }
    };

    /**
     * 设置所有格子的消毒灯状态
     */
    public void setAllDisinfectLights(boolean openLight, boolean isCurrent) {
        // The isCurrent flag is ignored. Each cell number from 1 to cellCount goes through
        // setDisinfectLight, which skips cells whose board is offline.
        for (int i = 0; i < config.getCellCount(); i++) {
            setDisinfectLight(i + 1, openLight);
        }
    }

    private int disinfectTestIndex;

    /**
     * Both flags are ignored. Steps through cells one second apart, with the same previous-off,
     * current-on pattern as the light test.
     */
    public void startDisinfectTest(boolean auto, boolean isCurrent) {
        AppLogger.debug(Log.VERBOSE, logTag, "测试消毒灯");
        disinfectTestIndex = 0;
        disinfectTestStep();
    }

    private Handler disinfectTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            disinfectTestStep();
        }
    };

    /**
     * Disinfect lights are driven through controlHeating on the disinfect-light range. The final
     * call turns the last cell off and schedules nothing more.
     */
    private void disinfectTestStep() {
        disinfectTestHandler.removeMessages(0);
        if (disinfectTestIndex < config.getCellCount()) {
            if (disinfectTestIndex > 0) {
                int preNo = cellNoOfIndex(disinfectTestIndex - 1);
                CellRange preRange = getBoardCellNo(preNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
                SerialBoardApi controller = controllerForCellNo(preNo);
                if (controller.isBoardOnline(preRange.getStart())) {
                    controller.controlHeating(preRange.getStart(), preRange.getEnd(), false).setLocalRead(true);
                }
            }
            disinfectTestIndex++;
            int cellNo = cellNoOfIndex(disinfectTestIndex - 1);
            CellRange curRange = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
            SerialBoardApi controller = controllerForCellNo(cellNo);
            if (controller.isBoardOnline(curRange.getStart())) {
                controller.controlHeating(curRange.getStart(), curRange.getEnd(), true).setLocalRead(true);
            }
            disinfectTestHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            int nextNo = cellNoOfIndex(disinfectTestIndex - 1);
            CellRange nextRange = getBoardCellNo(nextNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
            SerialBoardApi controller = controllerForCellNo(nextNo);
            if (controller.isBoardOnline(nextRange.getStart())) {
                controller.controlHeating(nextRange.getStart(), nextRange.getEnd(), false).setLocalRead(true);
            }
        }
    }

    /**
     * Always returns null.
     */
    public SerialPortRequestData getPendingDoorRequest() {
        return null;
    }

    /**
     * Always returns null.
     */
    public SerialPortRequestData getPendingLightRequest() {
        return null;
    }

    /**
     * 设置所有格子后厨灯亮灭
     */
    public void setAllBackgroundLights(boolean openLight) {
        // Each cell number from 1 to cellCount goes through setBackgroundLight, which skips cells
        // whose board is offline.
        for (int i = 0; i < config.getCellCount(); i++) {
            setBackgroundLight(i + 1, openLight);
        }
    }

    private int backgroundTestIndex;

    /**
     * The auto flag is ignored. Runs the previous-off, current-on sequence for background lights,
     * one second per cell.
     */
    public void startBackgroundTest(boolean auto) {
        AppLogger.debug(Log.VERBOSE, logTag, "测试后厨灯");
        backgroundTestIndex = 0;
        backgroundTestStep();
    }

    /**
     * Background lights are sent through controlFreezing. As in the other sequences, the call
     * after the last cell switches that cell off and stops.
     */
    private void backgroundTestStep() {
        backgroundTestHandler.removeMessages(0);
        if (backgroundTestIndex < config.getCellCount()) {
            if (backgroundTestIndex > 0) {
                int preNo = cellNoOfIndex(backgroundTestIndex - 1);
                CellRange preRange = getBoardCellNo(preNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
                SerialBoardApi controller = controllerForCellNo(preNo);
                if (controller.isBoardOnline(preRange.getStart())) {
                    controller.controlFreezing(preRange.getStart(), preRange.getEnd(), false).setLocalRead(true);
                }
            }
            backgroundTestIndex++;
            int cellNo = cellNoOfIndex(backgroundTestIndex - 1);
            CellRange curRange = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
            SerialBoardApi controller = controllerForCellNo(cellNo);
            if (controller.isBoardOnline(curRange.getStart())) {
                controller.controlFreezing(curRange.getStart(), curRange.getEnd(), true).setLocalRead(true);
            }
            backgroundTestHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            int nextNo = cellNoOfIndex(backgroundTestIndex - 1);
            CellRange nextRange = getBoardCellNo(nextNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
            SerialBoardApi controller = controllerForCellNo(nextNo);
            if (controller.isBoardOnline(nextRange.getStart())) {
                controller.controlFreezing(nextRange.getStart(), nextRange.getEnd(), false).setLocalRead(true);
            }
        }
    }

    private Handler backgroundTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            backgroundTestStep();
        }
    };

    /**
     * 设置所有格子加热开关
     */
    public void setAllHeating(boolean openLight) {
        // Each cell number from 1 to cellCount goes through setHeating, so offline boards are
        // skipped silently.
        for (int i = 0; i < config.getCellCount(); i++) {
            setHeating(i + 1, openLight);
        }
    }

    private int heatTestIndex;

    /**
     * Sends the same on or off value, taken from auto, to every cell in one pass, with no online
     * check and no delay between cells.
     */
    public void startHeatTest(boolean auto) {
        AppLogger.debug(Log.VERBOSE, logTag, "测试加热");
        for (int i = 0; i < config.getCellCount(); i++) {
            int cellNo = cellNoOfIndex(i);
            CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
            SerialBoardApi controller = controllerForCellNo(cellNo);
            controller.controlDoor(range.getStart(), range.getEnd(), auto).setLocalRead(true);
        }
    }


    /**
     * Heating is driven through controlDoor on the heating range. An offline board makes this a
     * silent no-op.
     */
    public void setHeating(int cellNo, boolean openLight) {
        CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
        SerialBoardApi controller = controllerForCellNo(cellNo);
        if (!controller.isBoardOnline(range.getStart())) {
            return;
        }
        // Marked local, so its completion runs the local path. There, readCells starts a read of
        // this board unless one is already waiting.
        controller.controlDoor(range.getStart(), range.getEnd(), openLight).setLocalRead(true);
    }

    /**
     * Same previous-off, current-on pattern for heating, one second per cell, driven through
     * controlDoor.
     */
    private void heatTestStep() {
        heatTestHandler.removeMessages(0);
        if (heatTestIndex < config.getCellCount()) {
            if (heatTestIndex > 0) {
                int preNo = cellNoOfIndex(heatTestIndex - 1);
                CellRange preRange = getBoardCellNo(preNo, CommandType.COMMAND_CONTROL_HEATING);
                SerialBoardApi controller = controllerForCellNo(preNo);
                if (controller.isBoardOnline(preRange.getStart())) {
                    controller.controlDoor(preRange.getStart(), preRange.getEnd(), false).setLocalRead(true);
                }
            }
            heatTestIndex++;
            int cellNo = cellNoOfIndex(heatTestIndex - 1);
            CellRange curRange = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
            SerialBoardApi controller = controllerForCellNo(cellNo);
            if (controller.isBoardOnline(curRange.getStart())) {
                controller.controlDoor(curRange.getStart(), curRange.getEnd(), true).setLocalRead(true);
            }
            heatTestHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            int nextNo = cellNoOfIndex(heatTestIndex - 1);
            CellRange nextRange = getBoardCellNo(nextNo, CommandType.COMMAND_CONTROL_HEATING);
            SerialBoardApi controller = controllerForCellNo(nextNo);
            if (!controller.isBoardOnline(nextRange.getStart())) {
                return;
            }
            controller.controlDoor(nextRange.getStart(), nextRange.getEnd(), false).setLocalRead(true);
        }
    }

    private Handler heatTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            heatTestStep();
        }
    };


    /**
     * Background light is driven through controlFreezing. An offline board makes this a silent
     * no-op.
     */
    public void setBackgroundLight(int cellNo, boolean openLight) {
        CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
        SerialBoardApi controller = controllerForCellNo(cellNo);
        if (!controller.isBoardOnline(range.getStart())) {
            return;
        }
        controller.controlFreezing(range.getStart(), range.getEnd(), openLight).setLocalRead(true);
    }


    /**
     * Light is driven through controlLight on the light range. An offline board makes this a
     * silent no-op.
     */
    public void setLight(int cellNo, boolean openLight) {
        CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_LIGHT);
        SerialBoardApi controller = controllerForCellNo(cellNo);
        if (!controller.isBoardOnline(range.getStart())) {
            return;
        }
        controller.controlLight(range.getStart(), range.getEnd(), openLight).setLocalRead(true);
    }


    /**
     * Unlike the other setters, an offline board is reported to the UI as error 1000 for this cell
     * and not ignored silently.
     */
    public void openDoorLocal(int cellNo, boolean openDoor) {
        Log.d(logTag, "下发本地开门指令：cellNo = " + cellNo);
        CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DOOR);
        SerialBoardApi controller = controllerForCellNo(cellNo);
        if (!controller.isBoardOnline(range.getStart())) {
            if (callback != null) {
                callback.onError(cellNo, new ErrorCode(1000, "控制板不在线"));
            }
            return;
        }
        Log.d(logTag, "下发本地开门指令：控制板在线");
        SerialPortRequestData data = controller.controlAllDoor(range.getStart(), range.getEnd(), openDoor);
        Log.d(logTag, "下发本地开门指令：下发到串口服务器 requestId = " + data.getBoardNo());
        // Marked as a local read, so its completion leads readCells to refresh this board's status
        // unless a read is already waiting.
        data.setLocalRead(true);
    }


    /**
     * Disinfect light is driven through controlHeating. An offline board makes this a silent
     * no-op.
     */
    public void setDisinfectLight(int cellNo, boolean openLight) {
        CellRange range = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
        SerialBoardApi controller = controllerForCellNo(cellNo);
        if (!controller.isBoardOnline(range.getStart())) {
            return;
        }
        controller.controlHeating(range.getStart(), range.getEnd(), openLight).setLocalRead(true);
    }

    //#endregion
    public int getCellCount() {
        // Reads from config, so it needs start() to have run first.
        return config.getCellCount();
    }

    /**
     * Returns the concatenated online-board lists of all open controllers. A board reported by two
     * controllers appears twice.
     */
    public List<Integer> getPendingCellIndexes() {
        List<Integer> result = new ArrayList<>();
        for (SerialBoardApi controller : controllers) {
            result.addAll(controller.getOnlineBoards());
        }
        return result;
    }

    public List<BoardInfo> getBoardInfos() {
        return config.getSerialPortConfig().getAllBoardInfoList();
    }


    /**
     * Returns the configured board count.
     */
    public int getDoorCount() {
        return config.getBoardCount();
    }


    /**
     * onReadingChanged is true when a polling round begins and false when its last read completes.
     * onHandlingChanged brackets each packet passed through handleSerialData.
     */
    public interface ReadStatusListener {

        void onReadingChanged(boolean reading);

        void onHandlingChanged(boolean handing);
    }


    /**
     * Public, and also set through setStatusListener. Every use is null-checked.
     */
    public ReadStatusListener statusListener;

    public void setCallback(TransactionCallback callback) {
        this.callback = callback;
    }

    public void setAutoCheck(boolean enabled) {
        this.checkEnabled = enabled;
    }

    /**
     * Keeps only devices whose path starts with /dev/ttyS, so /dev/ttyS1 is listed and
     * /dev/ttyUSB0 is not.
     */
    public static List<String> listSerialPorts() {
        String[] devices = SerialPortUtils.getAllDevices();
        List<String> comports = new ArrayList<String>();
        for (String device: devices) {
            if (device.startsWith("/dev/ttyS")) {
                comports.add(device);
            }
        }
        return comports;
    }

    public void setStatusListener(ReadStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * 事务回调接口
     */
    public interface TransactionCallback {

        /**
         * 与iot服务器的连接状态变化
         *
         * @param connected 已连接
         */
        void onIotConnectStatusChanged(boolean connected);

        /**
         * 格子状态变化
         *
         * @param cells 格子状态
         */
        void onCellStatusChanged(DoorGoodsStatus[] cells);

        /**
         * 扫码信息
         *
         * @param code 二维码
         */
        void onScanCode(String code);

        /**
         * Receives the server's reply to a scan-code report sent with business code 1008 or 1009.
         */
        void onCodeFeedback(IotRequestData data);

        /**
         * Raw door results of a batch read that belongs neither to polling nor to a server
         * request.
         */
        void onDoorStatusRead(DoorStatus[] statuses, int count);

        void onGoodsStatusRead(GoodsStatus[] statuses, int count);

        /**
         * Called whenever a read changes a cell's cached door status.
         */
        void onDoorStatusChanged(int cellNo, DoorStatus door);

        void onGoodsStatusChanged(int index, GoodsStatus[] statuses, int count);

        void onBoardChecked(List<Integer> boards);

        /**
         * Called by openDoorLocal with code 1000 when the cell's board is offline.
         */
        void onError(int cellNo, ErrorCode errorCode);

    }

    /**
     * What-codes for localLightHandler: 1 turns a background light off and 2 turns a cell light
     * off. 1686 is the 12 000 ms delay used for both.
     */
    private final int backgroundLightMsg = 1;
    private final int lightMsg = 2;
    private final long delayedLightMs = 12000;

    /**
     * Turns off a light that applyCellCommands switched on under protocol 1. The Intent is only a
     * carrier for the CellRange stored under "boardCellNo". Its start and end are passed as board
     * and cell number to find the controller, and offline boards are skipped.
     */
    @SuppressLint("HandlerLeak")
    private Handler localLightHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = (Intent) msg.obj;
            CellRange range = (CellRange) intent.getSerializableExtra("boardCellNo");
            SerialBoardApi controller = controllerForCellNo(cellNoOf(range.getStart(), range.getEnd()));
            if (msg.what == backgroundLightMsg) {
                if (controller.isBoardOnline(range.getStart())) {
                    SerialPortRequestData request = controller.controlFreezing(range.getStart(), range.getEnd(), false);
                    request.setLocalRead(true);
                }
            } else if (msg.what == lightMsg) {
                if (controller.isBoardOnline(range.getStart())) {
                    SerialPortRequestData request = controller.controlLight(range.getStart(), range.getEnd(), false);
                    request.setLocalRead(true);
                }
            }
        }
    };

    /**
     * Drops scans that arrive before the IoT client exists. Otherwise it passes the code to the UI
     * only; reporting to the server goes through reportScanCode.
     */
    private BarcodeScanner.BarcodeListener scanListener = new BarcodeScanner.BarcodeListener() {
        @Override
        public void onBarcode(String code) {
            if (iotClient == null) {
                return;
            }
            if (callback != null) {
                callback.onScanCode(code);
            }
        }
    };


    //#region 设备号读取

    private static final String DEVICE_NAME_KEY = "DeviceName";

    /**
     * Returns the DeviceName value from deviceInfo.txt in the py folder of external storage,
     * creating the folder and an empty file first when missing. If the value is empty, the finally
     * block generates a UUID and saves it, so the next call reads the same name.
     */
    public static String readDeviceName() {
        String deviceName = "";
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/py";
            File sdFile = new File(path);
            if (!sdFile.exists()) {
                sdFile.mkdirs();
            }
            String filePath = path + "/deviceInfo.txt";
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileInputStream input = new FileInputStream(filePath);
            byte[] temp = new byte[1024];

            int len = 0;
            StringBuilder builder = new StringBuilder();
            // Reads in 1024-byte chunks and decodes each chunk with the platform default charset.
            while ((len = input.read(temp)) != -1) {
                builder.append(new String(temp, 0, len));
            }
            String configJson = builder.toString();

            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
            JsonObject object = gson.fromJson(configJson, JsonObject.class);
            // A missing key or an empty file leaves deviceName empty, which triggers the UUID
            // fallback below.
            if (object != null && object.has(DEVICE_NAME_KEY)) {
                deviceName = object.get(DEVICE_NAME_KEY).getAsString();
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Running in finally means the fallback also applies after an IOException.
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = AndroidUtils.getUUID(IotApplication.getInstance());
                saveDeviceName(deviceName);
            }
        }
        return deviceName;
    }

    /**
     * Overwrites the whole file with a one-key JSON object holding the name.
     */
    private static void saveDeviceName(String deviceName) {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/py";
            File sdFile = new File(path);
            if (!sdFile.exists()) {
                sdFile.mkdirs();
            }
            String filePath = path + "/deviceInfo.txt";
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            JsonObject json = new JsonObject();
            json.addProperty(DEVICE_NAME_KEY, deviceName);

            FileOutputStream out = new FileOutputStream(file);
            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
            out.write(gson.toJson(json).getBytes());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //#endregion
}
