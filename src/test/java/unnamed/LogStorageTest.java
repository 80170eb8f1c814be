/*
 * Checks the two log stores. The first is AppLogger, which keeps entries in memory and appends
 * each to a text file for the day under external storage. The second is LogDatabase, a SQLite file
 * that must fail cleanly when the path is unusable and must list entries newest first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.zenretia.communication.base.IotApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogStorageTest {

    @Test
    public void appLoggerKeepsEntriesAndWritesTheDaysFile() throws Exception {
        AppLogger.debug(AppLogger.LEVEL_DEBUG, "tag-a", "door 3 opened");
        AppLogger.error(AppLogger.LEVEL_ERROR, "tag-b", "board 2 offline");

        List<LogEntry> entries = AppLogger.getEntries();
        // The newest entry is the last in the list, and getNumber gives the level passed in.
        LogEntry last = entries.get(entries.size() - 1);
        assertEquals("board 2 offline", last.getMessage());
        assertEquals(AppLogger.LEVEL_ERROR, last.getNumber());

        // The day's file is named by today's date under py/log, and each line reads "tag message".
        File day = new File(Environment.getExternalStorageDirectory(),
                "py/log/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        String text = new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("tag-a door 3 opened\n"));
        assertTrue(text.contains("tag-b board 2 offline\n"));

        // deleteLogDir removes the whole py/log folder, not just the day's file.
        AppLogger.deleteLogDir();
        assertFalse(day.getParentFile().exists());
    }

    @Test
    public void logDatabaseComesFromTheAssetAndListsNewestFirst() throws Exception {
        // a database file that cannot be opened fails the call, and leaves no lock held
        File file = new File(IotApplication.getInstance().getCacheDir(), "databases/restaurant.db");
        // A directory in the database file's place makes the open throw SQLiteException; deleting
        // it lets the next open create the file.
        assertTrue(file.mkdirs());
        try {
            new LogDatabase(IotApplication.getInstance());
            fail("opened a directory as the database");
        } catch (SQLiteException e) {
            assertTrue(file.delete());
        }
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The second open runs on another thread within ten seconds, so a lock the failed open
        // left held would block it and fail as a timeout.
        LogDatabase database = worker.submit(() -> new LogDatabase(IotApplication.getInstance())).get(10, TimeUnit.SECONDS);
        worker.shutdown();
        assertTrue(file.exists());

        // Entries come back ordered by their time text, so the later one is first whatever the
        // insert order.
        database.insertLog(1, "tag", "older", "2026-12-01 08:00:00");
        database.insertLog(2, "tag", "newer", "2026-12-02 08:00:00");
        List<LogEntry> logs = database.getLogs();
        assertEquals(2, logs.size());
        assertEquals("newer", logs.get(0).getMessage());
        assertEquals(2, logs.get(0).getNumber());
        assertEquals("older", logs.get(1).getMessage());

        database.clearLogs();
        assertTrue(database.getLogs().isEmpty());
    }
}
