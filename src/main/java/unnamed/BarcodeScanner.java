/*
 * Opens a serial port on construction and turns each received chunk of bytes into a barcode
 * string. Each chunk is logged both as hex and as text, then handed to the listener if one is set.
 */
package unnamed;

import android.util.Log;

import net.zenretia.communication.serialport.utils.SerialPortUtils;

public class BarcodeScanner {

    private final String TAG = BarcodeScanner.class.getName();

    protected SerialPortUtils serialPort;

    private BarcodeListener barcodeListener;

    public interface BarcodeListener {

        void onBarcode(String barcode);
    }

    /**
     * Field initializers run before this body, so dataListener is already non-null when it is
     * registered, and the listener is registered before the port is opened.
     */
    public BarcodeScanner(String portName, int baudRate) {
        serialPort = new SerialPortUtils();
        serialPort.setOnDataReceiveListener(dataListener);
        serialPort.openSerialPort(portName, baudRate, SerialPortConstants.OPEN_FLAGS);
    }

    private SerialPortUtils.OnDataReceiveListener dataListener = new SerialPortUtils.OnDataReceiveListener() {
        @Override
        public void onDataReceive(byte[] buffer, int size) {

            Log.d(TAG, "receive buffer size = " + size + "\n");

            StringBuilder str = new StringBuilder();
            for (int i = 0; i < size; i++) {
                str.append(String.format("0x%02x", buffer[i])).append(" ");
            }
            Log.d(TAG, str.toString());

            //ASCII码字节转字符串
            String barcode = new String(buffer, 0, size);
            Log.d(TAG, "barcode = " + barcode);

            // With no listener set, the data is logged and then dropped.
            if (barcodeListener != null) {
                barcodeListener.onBarcode(barcode);
            }

        }
    };

    public void close() {
        serialPort.closeSerialPort();
    }

    public void setBarcodeListener(BarcodeListener listener) {
        barcodeListener = listener;
    }

}
