/*
 * Provides two independent one-shot timers: a local status read and a cell-status read timeout.
 * Each Handler binds to the constructing thread's Looper, and each start removes that timer's
 * pending message before posting, so a restart postpones expiry. With a null listener, expiry does
 * nothing.
 */
package net.zenretia.communication.timer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * 出货工具的定时器
 */
public class TransactionTimer {
    private final String TAG = TransactionTimer.class.getName();
    private TransactionTimerListener transactionTimerListener;

    public TransactionTimer(TransactionTimerListener transactionTimerListener) {
        this.transactionTimerListener = transactionTimerListener;
    }

    //本地读取状态定时器
    @SuppressLint("HandlerLeak")
    private Handler localReadStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (transactionTimerListener != null) {
                transactionTimerListener.onLocalReadStatus();
            }
        }
    };

    public void startLocalReadStatusTimer(int delayMillis) {
        cancelLocalReadStatusTimer();
        // Uses message code 1, so cancelLocalReadStatusTimer must remove code 1 to match. Changing
        // one without the other leaves the timer uncancellable.
        localReadStatusHandler.sendEmptyMessageDelayed(1, delayMillis);
    }

    public void cancelLocalReadStatusTimer() {
        localReadStatusHandler.removeMessages(1);
    }


    //读取格子状态超时定时器
    private Handler readCellStatusTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (transactionTimerListener != null) {
                transactionTimerListener.onReadCellStatus();
            }
        }
    };

    public void startReadCellStatusTimeOutTimer(int delayMillis) {
        cancelReadCellStatusTimer();
        // Uses message code 0 on its own Handler, so it is independent of the local status timer.
        readCellStatusTimeOutHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void cancelReadCellStatusTimer() {
        readCellStatusTimeOutHandler.removeMessages(0);
    }

    //定时器回调接口
    public interface TransactionTimerListener {
        /**
         * onSchedule is part of the listener contract that implementers must supply.
         */
        void onSchedule();

        void onLocalReadStatus();

        void onReadCellStatus();

    }
}
