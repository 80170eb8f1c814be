/*
 * Lists serial-port candidates by scanning /dev for entries whose names begin with tty, then
 * sorting them.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查找设备中的串口。
 */
public class DeviceFinder {

    /**
     * /dev下的串口设备名（不含"/dev/"），按名称排序，例如 ttyS0、ttyS1。
     */
    public String[] listDeviceNames() {
        List<String> names = new ArrayList<>();
        String[] files = new File("/dev").list();
        // list returns null when /dev cannot be read, which yields an empty array.
        if (files != null) {
            for (String name : files) {
                if (name.startsWith("tty")) {
                    names.add(name);
                }
            }
        }
        String[] result = names.toArray(new String[0]);
        // Sorting is by text, so ttyS10 comes before ttyS2.
        Arrays.sort(result);
        return result;
    }
}
