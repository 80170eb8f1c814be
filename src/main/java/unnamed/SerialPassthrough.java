/*
 * Opens a serial port at 115200 baud and logs every received chunk as hex bytes. When passThrough
 * is false it writes each chunk straight back to the same port; when true it only logs.
 * sendTestFrame writes ten bytes of value 1.
 */
package unnamed;

import android.util.Log;

import net.zenretia.communication.serialport.utils.SerialPortUtils;

public class SerialPassthrough {

    private final String TAG = SerialPassthrough.class.getName();

    private SerialPortUtils serialPort;

    private boolean passThrough;

    /**
     * The listener is registered before the port is opened, and field initializers have already
     * set dataListener.
     */
    public SerialPassthrough(boolean passThrough, String portName) {
        this.passThrough = passThrough;
        serialPort = new SerialPortUtils();
        serialPort.setOnDataReceiveListener(dataListener);
        serialPort.openSerialPort(portName, 115200, SerialPortConstants.OPEN_FLAGS);
    }

    private SerialPortUtils.OnDataReceiveListener dataListener = new SerialPortUtils.OnDataReceiveListener() {
        @Override
        public void onDataReceive(byte[] buffer, int size) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < size; i++) {
                str.append(String.format("0x%02x", buffer[i]) + " ");
            }
            Log.d(TAG, "接收串口数据：" + str.toString());

            //未设置标志时把收到的数据原样回发
            if (!passThrough) {
                // Only the first size bytes are copied, since the callback's buffer can be longer
                // than the data received.
                byte[] sendBuffer = new byte[size];
                System.arraycopy(buffer, 0, sendBuffer, 0, size);
                serialPort.sendSerialPort(sendBuffer);
            }
        }
    };

    public void sendTestFrame() {
        byte[] sendBuffer = new byte[10];
        // A byte counter is enough because the loop stops at 10.
        for (byte i = 0; i < 10; i++) {
            sendBuffer[i] = 1;
        }
        serialPort.sendSerialPort(sendBuffer);
    }

}
