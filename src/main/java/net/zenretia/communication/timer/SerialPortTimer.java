/*
 * Provides three independent one-shot timers: board check, send timeout and next-command check.
 * Each is a Handler bound to the Looper of the thread that constructed this object, so its
 * callback runs on that thread. Each start first removes that timer's pending message, so at most
 * one is pending per timer, and starting again postpones it. The three timers all use message code
 * 0 but sit on separate Handlers, so cancelling one never touches the others. With a null
 * listener, an expired timer does nothing.
 */
package net.zenretia.communication.timer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * 串口的定时器类
 */
public class SerialPortTimer {
    private final String TAG = SerialPortTimer.class.getName();
    private SerialPortTimerListener serialPortListener;

    public SerialPortTimer(SerialPortTimerListener serialPortListener) {
        this.serialPortListener = serialPortListener;
    }

    //检查主板定时器
    private Handler checkBoardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (serialPortListener != null) {
                serialPortListener.onCheckBoard();
            }
        }
    };

    /**
     * Calling this every N ms from within onCheckBoard turns it into a repeating check.
     */
    public void startCheckBoardTimer(int delayMillis) {
        cancelCheckBoardTimer();
        checkBoardHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void cancelCheckBoardTimer() {
        checkBoardHandler.removeMessages(0);
    }

    //发送命令超时定时器
    @SuppressLint("HandlerLeak")
    private Handler sendDataTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (serialPortListener != null) {
                serialPortListener.onSendDataTimeOut();
            }
        }
    };

    public void startSendDataTimeOutTimer(int delayMillis) {
        // Restarting replaces the earlier deadline rather than adding a second one.
        cancelSendDataTimeOutTimer();
        sendDataTimeOutHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void cancelSendDataTimeOutTimer() {
        sendDataTimeOutHandler.removeMessages(0);
    }

    //检查下一条指令是否需要发送的定时器
    @SuppressLint("HandlerLeak")
    private Handler checkNextCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (serialPortListener != null){
                serialPortListener.onCheckNextCommand();
            }
        }
    };

    public void startCheckNextCommandTimer(int delayMillis) {
        cancelCheckNextCommandTimer();
        checkNextCommandHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void cancelCheckNextCommandTimer() {
        // This only removes a message still pending; a callback already running is not stopped.
        checkNextCommandHandler.removeMessages(0);
    }

    //定时器回调接口
    public interface SerialPortTimerListener {
        void onCheckBoard();

        void onSendDataTimeOut();

        void onCheckNextCommand();
    }
}
