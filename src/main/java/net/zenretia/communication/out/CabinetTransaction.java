/*
 * Wraps the shared TransactionManager as a single cabinet-facing object. start stores the serial
 * port and product key, sets the global SerialPortConstants flags, and starts the manager with one
 * board per cell. It then runs a background task that registers the device; on success it builds
 * the device config and starts MQTT. Manager events pass through onTransactionEventListener, which
 * forwards connection, door, board-check and error events to one CabinetTransactionEventListener.
 * The control methods hand straight to the manager. reInit and the registration task reuse the
 * serial port and product key stored by start, so start must run first.
 */
package net.zenretia.communication.out;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.error.ErrorCode;
import net.zenretia.communication.error.ErrorConstant;
import net.zenretia.communication.iot.model.IotRequestData;
import net.zenretia.communication.serialport.model.BoardInfo;
import net.zenretia.communication.serialport.model.BoardType;
import net.zenretia.communication.serialport.model.SerialPortConfig;

import unnamed.BackgroundTask;
import unnamed.DeviceApi;
import unnamed.DeviceConfig;
import unnamed.DoorGoodsStatus;
import unnamed.GoodsStatus;
import unnamed.IotException;
import unnamed.RemoteServerError;
import unnamed.ResultCode;
import unnamed.RpcError;
import unnamed.SerialConfig;
import unnamed.SerialPortConstants;
import unnamed.TaskListener;
import unnamed.TransactionManager;
import unnamed.UiErrorHandler;

public class CabinetTransaction implements TaskListener, UiErrorHandler {

    private final String TAG = CabinetTransaction.class.getName();

    /**
     * Created on the first getInstance call, and every caller shares it.
     */
    private static CabinetTransaction instance;

    private TransactionManager transaction;

    /**
     * The forwarding callback is hooked into the manager once, here, so events flow even before
     * start supplies a listener.
     */
    private CabinetTransaction() {
        transaction = TransactionManager.getInstance();
        transaction.setCallback(onTransactionEventListener);
    }

    public static CabinetTransaction getInstance() {
        if (instance == null) {
            instance = new CabinetTransaction();
        }
        return instance;
    }

    /**
     * Zero-based index of the next door in an openAllCell sequence; doors are numbered from 1, so
     * the handler opens currentDoorIndex + 1.
     */
    private int currentDoorIndex;
    /**
     * True while an openAllCell sequence runs; it makes a second openAllCell call return at once
     * instead of starting an overlapping sequence.
     */
    private boolean isOpenAllDoor;
    /**
     * Each message opens one door and then schedules the next 500 ms later until every cell is
     * opened. With three cells: door 1 at 0 ms, door 2 at 500 ms, door 3 at 1000 ms, then the flag
     * clears.
     */
    private Handler openAllDoorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            transaction.openDoorLocal(currentDoorIndex + 1, true);
            currentDoorIndex++;
            if (currentDoorIndex < transaction.getCellCount()) {
                openAllDoorHandler.sendEmptyMessageDelayed(0, 500L);
            } else {
                isOpenAllDoor = false;
            }
        }
    };
    private CabinetTransactionEventListener cabinetTransactionEventListener;
    /**
     * Forwards only connection, door-change, board-check and error events; each one checks for a
     * null listener because start or the setter may not have supplied one yet.
     */
    private TransactionManager.TransactionCallback onTransactionEventListener = new TransactionManager.TransactionCallback() {
        @Override
        public void onIotConnectStatusChanged(boolean status) {
            if (null != cabinetTransactionEventListener) {
                cabinetTransactionEventListener.onIotConnectStatusChanged(status);
            }
        }

        @Override
        public void onDoorStatusRead(unnamed.DoorStatus[] doorStatuses, int doorNumber) {

        }

        @Override
        public void onGoodsStatusRead(GoodsStatus[] goodsStatuses, int goodsStatusNumber) {

        }

        @Override
        public void onCellStatusChanged(DoorGoodsStatus[] doorGoodsStatuses) {

        }

        @Override
        public void onDoorStatusChanged(int boardIndex, unnamed.DoorStatus status) {
            if (null != cabinetTransactionEventListener) {
                DoorStatus doorStatus;
                // Opening counts as opened, so the outside sees only two states: any other manager
                // status is reported as closed.
                if (status == unnamed.DoorStatus.DOOR_STATUS_OPENED || status == unnamed.DoorStatus.DOOR_STATUS_OPENING) {
                    doorStatus = net.zenretia.communication.out.DoorStatus.DOOR_STATUS_OPENED;
                } else {
                    doorStatus = net.zenretia.communication.out.DoorStatus.DOOR_STATUS_CLOSED;
                }

                cabinetTransactionEventListener.onDoorStatusChanged(boardIndex, doorStatus);
            }
        }

        @Override
        public void onGoodsStatusChanged(int boardIndex, GoodsStatus[] goodsStatuses, int goodsStatusNumber) {

        }

        @Override
        public void onScanCode(String barCode) {

        }

        @Override
        public void onCodeFeedback(IotRequestData iotRequestData) {

        }

        @Override
        public void onBoardChecked(List<Integer> boardNumber) {
            if (null != cabinetTransactionEventListener) {
                cabinetTransactionEventListener.onBoardChecked(boardNumber);
            }
        }

        @Override
        public void onError(int errorType, ErrorCode errorCode) {
            if (null != cabinetTransactionEventListener) {
                cabinetTransactionEventListener.onError(errorType, errorCode);
            }
        }
    };

    /**
     * The listener is stored before the manager starts, so early events and a registration failure
     * are not lost.
     */
    public void start(String productKey, String serialPort, boolean isTest, int cellCount, CabinetTransactionEventListener cabinetTransactionEventListener) {

        Log.d(TAG, "启动事务：productKey = " + productKey + ", isTestMode = " + isTest + ", cellCount = " + cellCount);

        this.cabinetTransactionEventListener = cabinetTransactionEventListener;

        // These are static flags on SerialPortConstants, so they affect every user of that class,
        // not just this instance.
        SerialPortConstants.useSerialPort = true;
        SerialPortConstants.testMode = isTest;
        SerialPortConstants.useIot = true;
        this.serialPort = serialPort;
        this.productKey = productKey;

        transaction.startWith(createConfig(cellCount));

        // Device registration runs on a background task; its result returns through
        // onAsyncTaskSuccess or onAsyncTaskException, matched by the task id.
        deviceService = new DeviceApi();
        startAsyncTask(GET_DEVICE_TASK);

    }

    /**
     * Rebuilds the board list for a new cell count, reusing the serial port stored by start.
     */
    public void reInit(int cellCount) {
        transaction.restartWith(createConfig(cellCount));
    }

    /**
     * Returns one CellStatus per manager status, in the same order; only the door status is filled
     * in.
     */
    public CellStatus[] getCellStatusList() {
        DoorGoodsStatus[] doorStatuses = transaction.getCellStatuses();
        CellStatus[] CellStatuses = new CellStatus[doorStatuses.length];


        int i = 0;
        for (DoorGoodsStatus goodsStatus : doorStatuses) {
            CellStatus cellStatus = new CellStatus();
            cellStatus.setDoorStatus(changeDoorStatusToOutDoorStatus(goodsStatus.getDoorStatus()));

            CellStatuses[i] = cellStatus;
            i++;
        }

        return CellStatuses;
    }

    /**
     * Codes 1 and 2 map to opened; any other value, including 0 or an unexpected code, maps to
     * closed.
     */
    private DoorStatus changeDoorStatusToOutDoorStatus(int doorStatus) {
        DoorStatus status;
        switch (doorStatus) {
            case 1:
            case 2:
                status = net.zenretia.communication.out.DoorStatus.DOOR_STATUS_OPENED;
                break;
            default:
                status = net.zenretia.communication.out.DoorStatus.DOOR_STATUS_CLOSED;
        }

        return status;
    }

    public void openAllCell() {
        // Does nothing while a sequence is already running or when there are no cells, so the
        // handler never opens door 1 of an empty cabinet.
        if (isOpenAllDoor || transaction.getCellCount() == 0) return;

        isOpenAllDoor = true;
        currentDoorIndex = 0;
        // A zero delay makes the first door open on the next handler turn rather than inside this
        // call.
        openAllDoorHandler.sendEmptyMessageDelayed(0, 0);


    }

    /**
     * Board numbers start at 1, matching the numbering in createConfig.
     */
    public void openCell(int boardNumber) {
        transaction.openDoorLocal(boardNumber, true);
    }

    public void controlLight(int number, boolean isControlOn) {
        transaction.setLight(number, isControlOn);
    }

    public void controlAllLight(boolean isControlOn) {
        transaction.startAmbientTest(isControlOn);
    }


    public void controlHeating(int number, boolean isControlOn) {
        transaction.setHeating(number, isControlOn);
    }

    public void controlAllHeating(boolean isControlOn) {
        transaction.setAllHeating(isControlOn);
    }

    public void controlDisinfectLight(int number, boolean isControlOn) {
        transaction.setDisinfectLight(number, isControlOn);
    }

    public void controlAllDisinfectLight(boolean isControlOn) {
        transaction.setAllDisinfectLights(isControlOn, true);
    }

    public void controlIndicatorLight(int number, boolean isControlOn) {
        transaction.setBackgroundLight(number, isControlOn);
    }

    public void controlAllIndicatorLight(boolean isControlOn) {
        transaction.setAllBackgroundLights(isControlOn);
    }

    /**
     * Returns the manager's pending cell indexes as they are.
     */
    public List<Integer> getBoardNumberList() {
        return transaction.getPendingCellIndexes();
    }

    public List<BoardInfo> getAllBoardInfo() {
        return transaction.getBoardInfos();
    }

    private String serialPort, productKey;

    /**
     * Port settings are fixed here and do not depend on start's arguments. Board entries are
     * numbered 1 to cellCount; for example, cellCount 2 yields boards 1 and 2, each of the
     * all-function type. A cellCount of 0 or less adds no boards.
     */
    private SerialConfig createConfig(int cellCount) {
        SerialConfig config = new SerialConfig();
        config.setBoardVersion(3);
        config.setDoorPort(serialPort);
        config.setDoorBaud(115200);
        config.setDebugMode(true);
        config.setTestMode(true);
        config.setGoodsDetect(false);

        SerialPortConfig serialConfig = config.getSerialPortConfig();
        for (int i = 0; i < cellCount; i++) {
            int boardNumber = i + 1;
            serialConfig.addBoardInfo(new BoardInfo(BoardType.BOARD_TYPE_ALL_FUNCTION, boardNumber, 1));
        }

        return config;
    }

    public static String getDeviceName() {
        return TransactionManager.readDeviceName();
    }

    /**
     * Replaces the single listener; passing null silences all forwarding.
     */
    public void setCabinetTransactionEventListener(CabinetTransactionEventListener cabinetTransactionEventListener) {
        this.cabinetTransactionEventListener = cabinetTransactionEventListener;
    }

    /* Iot */

    // TASK
    private final int GET_DEVICE_TASK = 1;

    /* Iot */
    private DeviceApi deviceService;

    /**
     * Runs off the UI thread inside the background task: GET_DEVICE_TASK registers the stored
     * product key with the device name. Any other id yields null.
     */
    @Override
    public Object onAsyncTaskCall(int taskType, Object... args) {
        switch (taskType) {
            case GET_DEVICE_TASK:
                return deviceService.registerDevice(productKey, getDeviceName());
            default:
                break;
        }

        return null;
    }

    @Override
    public void onAsyncTaskSuccess(ResultCode result) {
        switch (result.getCode()) {
            case GET_DEVICE_TASK:
                // The task's data is cast to DeviceInfo, so registration must return that type or
                // the cast throws.
                DeviceInfo deviceInfo = (DeviceInfo) result.getData();
                startIot(deviceInfo);
                break;
            default:
                break;
        }
    }

    /**
     * A failed registration leaves MQTT unstarted; the listener hears of it with errorType 0, as
     * no cell is concerned.
     */
    @Override
    public void onAsyncTaskException(ResultCode result) {
        if (result.getCode() == GET_DEVICE_TASK && null != cabinetTransactionEventListener) {
            cabinetTransactionEventListener.onError(0, ErrorConstant.ERROR_DEVICE_INIT);
        }
    }


    @Override
    public void onAsyncTaskFinally(BackgroundTask task) {

    }

    /**
     * The secret comes from the registration reply, while the product key and name come from this
     * instance. MQTT starts only after the config is filled in.
     */
    private void startIot(DeviceInfo deviceInfo) {
        DeviceConfig deviceConfig = new DeviceConfig(IotApplication.getInstance());
        deviceConfig.setProductKey(productKey);
        deviceConfig.setDeviceName(getDeviceName());
        deviceConfig.setDeviceSecret(deviceInfo.getDeviceSecret());

        IotApplication.getInstance().initMqtt();
    }

    /**
     * These UiErrorHandler hooks and UI tips do nothing here, so such errors and prompts produce
     * no output from this class.
     */
    @Override
    public void handleRemoteServerException(int taskType, RemoteServerError exception) {

    }

    @Override
    public void handleRpcException(RpcError exception) {

    }

    @Override
    public void handleVersionTooLowException(IotException exception) {

    }

    @Override
    public void handleBusinessException(IotException exception) {

    }

    @Override
    public void handleDuplicateKeyException(Exception exception) {

    }

    @Override
    public void handleUnknownException(Exception exception) {

    }

    @Override
    public void onTaskFinally(BackgroundTask<?> task) {
        // Drops the finished task so that runningTasks holds only tasks still in flight.
        runningTasks.remove(task);
    }

    @Override
    public void showRequestTimeoutTip() {

    }

    @Override
    public void showNetworkUnavailableTip() {

    }

    @Override
    public void showProgressDialog() {

    }

    @Override
    public void hideProgressDialog() {

    }

    @Override
    public void handleLogonTimeoutException(BackgroundTask<?> task) {

    }


    /**
     * 异步调用接口，并且弹出loading
     *
     * @param taskId
     */
    public void startAsyncTask(int taskId) {
        startAsyncTask(true, taskId);
    }

    /**
     * 异步调用接口，并且弹出loading
     *
     * @param taskId
     */
    public void startAsyncTask(int taskId, Object... args) {
        startAsyncTask(true, taskId, args);
    }

    /**
     * Holds each task started here until onTaskFinally removes it; being a set, it keeps a task
     * added twice only once.
     */
    private Set<BackgroundTask<?>> runningTasks = new HashSet<BackgroundTask<?>>();


    public void startAsyncTask(boolean showDialog, int taskId, Object... args) {
        // This instance is passed as the task's listener, so onAsyncTaskCall, onAsyncTaskSuccess
        // and onAsyncTaskException all run here.
        BackgroundTask task = new BackgroundTask<>(taskId, args, this);
        runningTasks.add(task);
        task.setUiCallback(this);
        task.setShowDialog(showDialog);
        task.execute();
    }

    /**
     * Tracks and runs a task built elsewhere in the same way as startAsyncTask, showing the dialog
     * by default.
     */
    public void executeTask(BackgroundTask<?> task) {
        executeTask(task, true);
    }

    public void executeTask(BackgroundTask<?> task, boolean showDialog) {
        runningTasks.add(task);
        task.setUiCallback(this);
        task.setShowDialog(showDialog);
        task.execute();
    }

    public static List<String> getSupportSerialPort() {
        return TransactionManager.listSerialPorts();
    }
}
