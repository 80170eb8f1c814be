/*
 * Provides one one-shot read timeout. Its Handler binds to the constructing thread's Looper, so
 * onReadDataTimeOut runs there, even when start is called from another thread. Starting again
 * removes any pending message first, which postpones expiry to delayMillis after the latest call.
 */
package net.zenretia.communication.timer;

import android.os.Handler;
import android.os.Message;

/**
 * 串口工具的定时器类
 */
public class SerialPortUtilsTimer {
    private SerialPortUtilsListener serialPortUtilsListener;

    public SerialPortUtilsTimer(SerialPortUtilsListener serialPortUtilsListener) {
        this.serialPortUtilsListener = serialPortUtilsListener;
    }

    //读取数据超时定时器
    private Handler readDataTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (serialPortUtilsListener != null) {
                serialPortUtilsListener.onReadDataTimeOut();
            }
        }
    };

    public void startReadDataTimeOutTimer(int delayMillis) {
        cancelReadDataTimeIutTimer();
        readDataTimer.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void cancelReadDataTimeIutTimer() {
        // Removes only the pending code-0 message of this Handler.
        readDataTimer.removeMessages(0);
    }

    //定时器回调接口
    public interface SerialPortUtilsListener {
        void onReadDataTimeOut();
    }
}
