/*
 * Opens a serial device, reads it on a background thread and passes received bytes to an
 * OnDataReceiveListener. With needWaitForAllDataReceived false, each read is passed on at once.
 * With it true, bytes collect in a shared 2048-byte buffer until 30 ms pass with no send and no
 * new byte, and then the timer callback delivers them. The reader thread, the timer's Looper
 * thread and senders share that buffer and its length under this instance's lock. openSerialPort
 * must succeed first, on a thread with a Looper, before any send or close.
 */
package net.zenretia.communication.serialport.utils;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zenretia.communication.timer.SerialPortUtilsTimer;

import unnamed.DeviceFinder;
import unnamed.SerialPortConstants;

public class SerialPortUtils {
    private static final String TAG = "SerialPortUtils";
    public boolean serialPortStatus = false;//是否打开串口标记
    public String lastSentData;//最后一次发送的数据
    /**
     * Volatile because closeSerialPort writes it on another thread. ReadThread loops only while it
     * is false.
     */
    public volatile boolean threadStatus;//读取数据线程状态，线程已停止为true，线程处理运行状态为false
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * True selects the collect-then-deliver mode.
     */
    private boolean needWaitForAllDataReceived;//是否需要等待所有数据接收完成
    private SerialPortUtilsTimer serialPortUtilsTimer;//串口工具的定时器，包括读取数据超时定时器
    /**
     * Bytes that arrive once the buffer is full are dropped.
     */
    private byte[] realReceivedData; //实际接收到的数据
    /**
     * Count of valid bytes at the front of realReceivedData. It is reset to 0 by each non-empty
     * send and after each timeout delivery.
     */
    private int realReceivedDataLength;
    public OnDataReceiveListener onDataReceiveListener = null;
    /**
     * Runs on the thread that called openSerialPort, because the timer's Handler is built there.
     * It delivers the collected bytes only if at least one byte arrived and a listener is set, and
     * then starts collecting afresh, as on a port that never sends (a scanner).
     */
    private SerialPortUtilsTimer.SerialPortUtilsListener serialPortUtilsListener = new SerialPortUtilsTimer.SerialPortUtilsListener() {
        @Override
        public void onReadDataTimeOut() {
            synchronized (SerialPortUtils.this) {
                if (realReceivedData != null && realReceivedDataLength > 0 && onDataReceiveListener != null) {
                    // The listener gets the shared array itself, which later reads overwrite from
                    // index 0 once the length is reset.
                    onDataReceiveListener.onDataReceive(realReceivedData, realReceivedDataLength);
                    realReceivedDataLength = 0;
                }
            }
        }
    };

    //获取设备中存在哪些串口号
    public static String[] getAllDevices() {
        DeviceFinder deviceFinder = new DeviceFinder();
        String[] str = deviceFinder.listDeviceNames();
        for (int i = 0; i < str.length; i++) {
            // For example, a name "ttyS1" becomes "/dev/ttyS1". The array from listDeviceNames is
            // changed in place and returned.
            str[i] = "/dev/" + str[i];
            Log.d(TAG, "No." + (i + 1) + " = " + str[i]);
        }
        return str;
    }

    //打开串口
    public SerialPort openSerialPort(String path, int baudrate, boolean needWaitForAllDataReceived) {
        try {
            // If this throws IOException, nothing below runs, and the catch returns the field's
            // earlier value, which is null on a first open.
            serialPort = new SerialPort(new File(path), baudrate, 0);
            this.needWaitForAllDataReceived = needWaitForAllDataReceived;
            serialPortStatus = true;
            threadStatus = false; //线程状态，开启
            // Built here so its Handler binds to the calling thread's Looper.
            serialPortUtilsTimer = new SerialPortUtilsTimer(serialPortUtilsListener);
            realReceivedData = new byte[1024 * 2];

            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // Started last, since the thread reads inputStream at once.
            new ReadThread().start();
        } catch (IOException e) {
            Log.e(TAG, "openSerialPort: 打开串口异常：" + e.toString());
            return serialPort;
        }
        Log.d(TAG, "openSerialPort: 打开串口:" + path + ", 波特率：" + baudrate);
        return serialPort;
    }

    //关闭串口
    public void closeSerialPort() {
        try {
            // If any close throws, the later steps are skipped: the flags, the timer cancel and
            // the port close.
            inputStream.close();
            outputStream.close();

            serialPortStatus = false;
            // The reader loop sees this only after its current read returns.
            threadStatus = true; //线程状态
            // Drops a pending timeout so nothing is delivered after close.
            cancelReadDataTimer();

            serialPort.close();
        } catch (IOException e) {
            Log.e(TAG, "closeSerialPort: 关闭串口异常：" + e.toString());
            return;
        }
        Log.d(TAG, "closeSerialPort: 关闭串口成功");
    }

    /*串口发送数据
     * data 发送的数据
     * */
    public void sendSerialPort(String data) {
        Log.d(TAG, "sendSerialPort: 发送数据");
        // Encodes with the platform default charset.
        sendSerialPort(data.getBytes());
    }

    public void sendSerialPort(byte[] data) {
        try {
            lastSentData = new String(data);
            // An empty array writes nothing and leaves the timer alone.
            if (data.length > 0) {
                if (needWaitForAllDataReceived) {
                    // The length is cleared and the timer started before the write, so the reply
                    // is stored from index 0. If no reply comes, the timeout finds length 0 and
                    // delivers nothing.
                    synchronized (this) {
                        realReceivedDataLength = 0;
                        startReadDataTimer();
                    }
                }
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPort: 串口数据发送失败：" + e.toString());
        }
    }

    /**
     * Each call postpones delivery to 30 ms after the latest send or read. For example, a send at
     * 0 ms with reads at 10 and 25 ms delivers at about 55 ms.
     */
    private void startReadDataTimer() {
        cancelReadDataTimer();
        serialPortUtilsTimer.startReadDataTimeOutTimer(30);
    }

    private void cancelReadDataTimer() {
        serialPortUtilsTimer.cancelReadDataTimeIutTimer();
    }

    //声明数据接收接口
    public interface OnDataReceiveListener {
        void onDataReceive(byte[] buffer, int size);
    }

    // 设置回调接口
    public void setOnDataReceiveListener(OnDataReceiveListener dataReceiveListener) {
        onDataReceiveListener = dataReceiveListener;
    }

    //读取数据的线程
    class ReadThread extends Thread {

        /**
         * Only openSerialPort creates this thread.
         */
        private ReadThread() {}

        @Override
        public void run() {
            super.run();
            while (!threadStatus) {
                // A fresh buffer for each read, so the direct mode can hand it out without it
                // being overwritten.
                byte[] buffer = new byte[1024 * 2];
                int size; //读取数据的大小
                try {
                    size = inputStream.read(buffer);
                    // The stream has ended, as on a closed port: nothing more will arrive.
                    if (size < 0) {
                        break;
                    }
                    // A read of 0 bytes is ignored and the loop reads again.
                    if (size > 0) {
                        if (needWaitForAllDataReceived) {
                            //所有数据接收完成之前，重置定时器
                            startReadDataTimer();

                            synchronized (SerialPortUtils.this) {
                                // Copies only what still fits. With 2040 bytes held and 20 read,
                                // count is 8, the other 12 are dropped, and a full buffer gives 0.
                                int count = Math.max(0, Math.min(size, realReceivedData.length - realReceivedDataLength));
                                for (int i = 0; i < count; i++) {
                                    realReceivedData[i + realReceivedDataLength] = buffer[i];
                                }
                                realReceivedDataLength += count;
                            }
                            // When readMode is 3 and at least 7 bytes are held, delivery happens
                            // at once instead of waiting for the timeout. The length is not reset
                            // here, so a further read appends and delivers the grown buffer again.
                            if (realReceivedDataLength >= 7 && SerialPortConstants.readMode == 3) {
                                cancelReadDataTimer();
                                onDataReceiveListener.onDataReceive(realReceivedData, realReceivedDataLength);
                            }
                        } else {
                            // Only the first size bytes of buffer are valid.
                            onDataReceiveListener.onDataReceive(buffer, size);
                        }
                    }
                } catch (IOException e) {
                    // A failed device fails every later read too, so the thread ends here.
                    Log.e(TAG, "run: 数据读取异常：" + e.toString());
                    break;
                } catch (Exception e) {
                    // Any other exception, such as one thrown by the listener, is printed and the
                    // loop keeps reading.
                    e.printStackTrace();
                }
            }
        }
    }
}
