package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port device (a native driver on the cabinet's board): it opens the path
 * as a plain file, such as one end of a socat pty pair, and ignores the baud rate and flags. Bytes
 * that reached the line while the port was closed are dropped when it opens, as on a device. Reads
 * wait for data and end with -1 once the port is closed, so a closed port's read thread stops.
 */
public class SerialPort {

    private final FileInputStream input;

    private final FileOutputStream output;

    private volatile boolean closed;

    private final InputStream pollingInput = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            while (!closed) {
                if (input.available() > 0) {
                    return input.read(buffer, offset, length);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            return -1;
        }
    };

    /**
     * No read and write permission check is made here, and no chmod through su, unlike the
     * android-serialport-api class, which tries that and throws SecurityException when the device
     * still cannot be accessed.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
        input.read(new byte[input.available()]);
    }

    public InputStream getInputStream() {
        return pollingInput;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        closed = true;
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
