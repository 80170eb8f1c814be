/*
 * Records each log call in up to three places. If the static enabled flag is set, it goes to
 * logcat, with the error type using Log.e and every other type using Log.d. It is then always
 * added to a static in-memory list of LogEntry objects and appended to a per-day text file under
 * the external storage directory. The flag only controls logcat, so the list and file keep growing
 * while it is off. All state is static, so every caller shares one list and one directory.
 */
package unnamed;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppLogger {

    public static final int LEVEL_DEBUG = 1;

    public static final int LEVEL_ERROR = 2;

    public static final int LEVEL_OTHER = 3;

    /**
     * Controls only logcat output; addEntry runs whether or not this is set.
     */
    private static boolean enabled = true;

    private static final int TYPE_DEBUG = 1;

    private static final int TYPE_ERROR = 2;

    private static final String LOG_DIR_PATH = "/py/log";

    /**
     * Stays null until the first debug or error call, so getEntries returns null before any
     * logging.
     */
    private static List<LogEntry> entries;

    public static void setEnabled(boolean tag) {
        enabled = tag;
    }

    private static void log(int logType, int logLevel, String tag, String message) {
        if (enabled) {
            if (logType == TYPE_ERROR) {
                Log.e(tag, message);
            } else {
                Log.d(tag, message);
            }
        }

        // Kept outside the enabled check so that list and file recording never depend on the flag.
        addEntry(logLevel, tag, message);
    }

    private static void addEntry(int logLevel, String tag, String message) {
        if (entries == null) {
            entries = new ArrayList<LogEntry>();
        }

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        LogEntry entry = new LogEntry();
        // The caller's level goes into the number field, so the level field of these entries stays
        // 0.
        entry.setNumber(logLevel);
        entry.setTag(tag);
        entry.setMessage(message);
        // timeText keeps second precision for display, and the Date is kept so that writeEntry can
        // choose the day file.
        entry.setTimeText(dateFormat.format(date));
        entry.setDate(date);

        entries.add(entry);

        writeEntry(entry);
    }

    public static void debug(int logLevel, String tag, String message) {
        log(TYPE_DEBUG, logLevel, tag, message);
    }

    public static void error(int logLevel, String tag, String message) {
        log(TYPE_ERROR, logLevel, tag, message);
    }

    public static List<LogEntry> getEntries() {
        return entries;
    }

    public static void deleteLogDir() {
        String logDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + LOG_DIR_PATH;
        File logDir = new File(logDirPath);
        if (logDir.exists()) {
            // A directory is deleted only once empty, so its day files go first.
            for (File file : logDir.listFiles()) {
                file.delete();
            }
            logDir.delete();
        }
    }

    /**
     * Appends one entry's text to the file for the entry's own day, creating the directory and
     * file as needed.
     */
    public static void writeEntry(LogEntry entry) {
        if (entry == null) {
            return;
        }

        // Any failure, such as missing storage or a missing permission, is swallowed, so logging
        // never throws to the caller and the entry just misses the file.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String logDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + LOG_DIR_PATH;
            File logDir = new File(logDirPath);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // The file is named after the entry's date in yyyy-MM-dd form, so all entries of one
            // calendar day share a file.
            String logFilePath = logDirPath + "/" + dateFormat.format(entry.getDate()) + ".txt";
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // Opened in append mode, so earlier lines of the same day are kept; getBytes uses the
            // platform default charset.
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                fos.write(entry.toString().getBytes());
            }
        } catch (Exception e) {
           /* ignore */
        }
    }
}
