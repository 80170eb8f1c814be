/*
 * Checks two static queries on CabinetTransaction. The first is the device name: it is made once
 * as a 32-character string, written into py/deviceInfo.txt under external storage, and read back
 * from that file on later calls. The second is the list of supported serial ports, which must
 * equal this machine's /dev entries whose names start with ttyS, sorted by name.
 */
package net.zenretia.communication.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceNameAndPortsTest {

    @Test
    public void deviceNameIsMadeOnceAndKeptInTheDeviceInfoFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "py/deviceInfo.txt");
        // The test only holds on a fresh external storage where the file does not exist yet; the
        // first call must create it.
        assertFalse(file.exists());

        String name = CabinetTransaction.getDeviceName();
        assertEquals(32, name.length());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(name));
        // A second call returns the same name, so the name is not made again once the file exists.
        assertEquals(name, CabinetTransaction.getDeviceName());

        // Overwriting the file with a JSON object holding only DeviceName shows that the name is
        // read from the file on each call, not kept in memory.
        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"DeviceName\":\"cabinet-07\"}".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("cabinet-07", CabinetTransaction.getDeviceName());
    }

    @Test
    public void supportedSerialPortsAreTheMachinesTtySDevices() {
        List<String> expected = new ArrayList<>();
        String[] names = new File("/dev").list();
        // File.list gives no fixed order, so sorting makes the expected list name-ordered; the
        // assertion then also checks that the library returns its ports in that order.
        Arrays.sort(names);
        for (String name : names) {
            if (name.startsWith("ttyS")) {
                expected.add("/dev/" + name);
            }
        }
        assertEquals(expected, CabinetTransaction.getSupportSerialPort());
    }
}
