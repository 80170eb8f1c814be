/*
 * Gives subclasses a small SQLite access layer: query helpers map cursor rows to objects through a
 * RowMapper, execute and inTransaction run writes, and copyAsset copies a bundled file into a
 * databases folder under external storage. Every overload that takes no SQLiteDatabase opens one
 * through getDatabase, holding the shared read or write lock, and releases that lock in finally.
 * Overloads that take a db take no lock, so callers pass a db they already hold, such as the one
 * inTransaction hands to its work. The helper and lock are static, so all instances and subclasses
 * share the first database opened.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseDao {
    
    private Context context;
    /**
     * Created once by the first getDatabase call from any instance, using that instance's
     * getDatabasePath and version; every later instance reuses it.
     */
    private static OpenHelper dbHelper;
    /**
     * Created together with dbHelper; many readers may hold it at once, while a writer holds it
     * alone, so queries wait for execute and transactions to finish.
     */
    private static ReentrantReadWriteLock lock;
    /**
     * Schema version handed to OpenHelper; setVersion only has an effect if called before the
     * shared helper is first built, since it is built once.
     */
    private int version = 1;

    /**
     * Asks SQLite for the rowid of the latest insert on this connection; lastInsertId reads it.
     */
    protected static final String LAST_INSERT_ID_SQL = "select last_insert_rowid()";

    public BaseDao(Context context) {
        this.context = context;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    protected abstract String getDatabasePath();

    // 查询单条记录
    protected <T> T queryOne(String sql, RowMapper<T> rowMapper) {
        return queryOne(sql, null, rowMapper);
    }

    // 查询单条记录
    protected <T> T queryOne(SQLiteDatabase db, String sql, RowMapper<T> rowMapper) {
        return queryOne(db, sql, null, rowMapper);
    }

    // 查询单条记录
    protected <T> T queryOne(String sql, String[] params, RowMapper<T> rowMapper) {
        // Takes the read lock through getDatabase; the finally releases it even when mapping
        // throws, and any failure comes back as DatabaseException.
        SQLiteDatabase db = getDatabase(false);
        try {
            return queryOne(db, sql, params, rowMapper);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            releaseLock(false);
        }
    }

    // 查询单条记录
    protected <T> T queryOne(SQLiteDatabase db, String sql, String[] params, RowMapper<T> rowMapper) {
        // Takes no lock and does not wrap errors; only the first row is mapped, with index 0, and
        // an empty result gives null.
        Cursor cursor = db.rawQuery(sql, params);
        T t = null;
        try {
            if (cursor.moveToNext()) {
                t = rowMapper.mapRow(cursor, 0);
            }
        } finally {
            // Closed in finally so a throwing mapper does not leave the cursor open.
            cursor.close();
        }
        return t;
    }

    // 查询int
    protected int queryInt(String sql, String[] params, int defaultValue, RowMapper<Integer> rowMapper) {
        SQLiteDatabase db = getDatabase(false);
        try {
            return queryInt(db, sql, params, defaultValue, rowMapper);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            releaseLock(false);
        }
    }

    // 查询int
    protected int queryInt(SQLiteDatabase db, String sql, String[] params, int defaultValue, RowMapper<Integer> rowMapper) {
        Cursor cursor = db.rawQuery(sql, params);
        try {
            Integer value = null;
            if (cursor.moveToNext()) {
                value = rowMapper.mapRow(cursor, 0);
            }
            // Falls back to defaultValue when the query gives no row or the mapper returns null,
            // e.g. an empty result with defaultValue 0 yields 0.
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 查询列表
    protected <T> List<T> queryList(String sql, RowMapper<T> rowMapper) {
        return queryList(sql, null, rowMapper);
    }

    // 查询列表
    protected <T> List<T> queryList(String sql, String[] params, RowMapper<T> rowMapper) {
        SQLiteDatabase db = getDatabase(false);
        try {
            return queryList(db, sql, params, rowMapper);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            releaseLock(false);
        }
    }

    // 查询列表
    protected <T> List<T> queryList(SQLiteDatabase db, String sql, String[] params, RowMapper<T> rowMapper) {
        // Rows are mapped in cursor order with the index counting from 0, so the list keeps the
        // query's order; no rows gives an empty list, not null.
        List<T> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, params);
        try {
            T t;
            int index = 0;
            while (cursor.moveToNext()) {
                t = rowMapper.mapRow(cursor, index++);
                list.add(t);
            }
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    // 执行sql
    protected synchronized void execute(String sql, String... params) {
        // Takes the exclusive write lock, so it waits for all readers and other writers;
        // synchronized also serializes calls on the same object.
        SQLiteDatabase db = getDatabase(true);
        try {
            execute(db, sql, params);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            releaseLock(true);
        }
    }

    // 执行sql
    protected synchronized void execute(SQLiteDatabase db, String sql, String... params) {
        // Runs without locking; params bind to the ? placeholders in order.
        db.execSQL(sql, params);
    }

    // 事务
    protected void inTransaction(TransactionWork work) {
        // A null work is ignored without touching the database.
        if (work != null) {
            // getDatabase sits outside the try because if it throws it has already released the
            // lock itself, and the finally must not release it a second time.
            SQLiteDatabase db = getDatabase(true);
            db.beginTransaction();
            try {
                work.run(db);
                // Marked successful only after work returns; if work throws, endTransaction rolls
                // the changes back and the error is rethrown as DatabaseException.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new DatabaseException(e);
            } finally {
                // endTransaction runs before releaseLock so the commit or rollback finishes while
                // the write lock is still held.
                db.endTransaction();
                releaseLock(true);
            }
        }
    }

    // 复制assets中的文件
    protected String copyAsset(String fileName) {
        return copyAsset(fileName, fileName);
    }

    // 复制assets中的文件
    protected String copyAsset(String fileName, String destName) {
        try {
            File fileDir = getDatabaseDir(context, true);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            // The destination is always rewritten, since FileOutputStream truncates an existing
            // file; the returned absolute path can serve as a database path.
            File destFile = new File(fileDir, destName);
            try (InputStream is = context.getAssets().open(fileName);
                 FileOutputStream os = new FileOutputStream(destFile)) {
                copyStream(is, os);
            }
            return destFile.getAbsolutePath();
        } catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Copies the contents of {@code in} to {@code out}. Closes neither.
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        long size = copyStreamLong(in, out);
        // Reports -1 when the byte count passes Integer.MAX_VALUE, e.g. a 3 GB stream, instead of
        // a wrapped negative int.
        return (size > Integer.MAX_VALUE) ? -1 : (int) size;
    }

    public static long copyStreamLong(InputStream in, OutputStream out) throws IOException {
        // Reads in 4096-byte chunks until read returns -1 and writes only the n bytes actually
        // read, so a short last chunk is not padded.
        byte[] buffer = new byte[4096];
        long size = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            size += n;
        }
        return size;
    }

    // sd卡根目录
    protected String getExternalDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // 获取存放数据库的目录
    protected File getDatabaseDir(Context context, boolean createIfNotExists) {
        // Builds <external storage root>/databases/ and, when asked, creates it together with any
        // missing parent folders.
        String fileDir = String.format("%s/databases/", getExternalDir());
        File file = new File(fileDir);
        if (createIfNotExists && !file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // 数据库创建
    public void onDatabaseCreate(SQLiteDatabase db) {
    }

    // 数据库升级
    public void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Lazily builds the shared helper and lock under the class monitor so two threads cannot each
     * create one, then takes the read or write lock and opens the database. Each successful call
     * must be paired with releaseLock using the same forWrite value.
     */
    private SQLiteDatabase getDatabase(boolean forWrite) {
        synchronized (BaseDao.class) {
            if (dbHelper == null) {
                dbHelper = new OpenHelper(context, getDatabasePath(), null, version);
                lock = new ReentrantReadWriteLock();
            }
        }
        // The callers release the lock only once this returns, so an open that throws releases
        // it here.
        if (!forWrite) {
            // The read lock is taken first; if opening fails it is released before the exception
            // escapes.
            lock.readLock().lock();
            try {
                return dbHelper.getReadableDatabase();
            } catch (RuntimeException e) {
                lock.readLock().unlock();
                throw e;
            }
        } else {
            try {
                // If the writable open fails, the readable database is returned while the write
                // lock is still held, so releaseLock(true) still matches; only when that open also
                // fails is the lock released here.
                lock.writeLock().lock();
                return dbHelper.getWritableDatabase();
            } catch (Exception e) {
                try {
                    return dbHelper.getReadableDatabase();
                } catch (RuntimeException readError) {
                    lock.writeLock().unlock();
                    throw readError;
                }
            }
        }
    }

    /**
     * Must get the same forWrite value that getDatabase used, otherwise the unlock throws
     * IllegalMonitorStateException for a lock this thread does not hold.
     */
    private void releaseLock(boolean forWrite) {
        if (!forWrite) {
            lock.readLock().unlock();
        } else {
            lock.writeLock().unlock();
        }
    }

    // 获取最后插入行id
    protected int lastInsertId(SQLiteDatabase db) {
        // Takes no lock, so it needs a db that is already held, such as the one inTransaction
        // passes, on the same connection that did the insert.
        return queryOne(db, LAST_INSERT_ID_SQL, new LastInsertIdMapper());
    }

    // OpenHelper类
    class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the file has no schema yet; the hooks called belong to whichever DAO
            // instance first built the shared helper.
            onDatabaseCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Called when the stored version is lower than the requested one, with both numbers,
            // e.g. 1 and 2 after setVersion(2).
            onDatabaseUpgrade(db, oldVersion, newVersion);
        }
    }

    // 用于将Cursor映射为对象的类
    public static abstract class RowMapper<T> {

        /**
         * i is the zero-based row position: always 0 from queryOne and queryInt, counting up from
         * 0 in queryList.
         */
        public abstract T mapRow(Cursor cursor, int i);

        protected String getString(Cursor cursor, String fieldName) {
            String value = cursor.getString(cursor.getColumnIndex(fieldName));
            // Text equal to "null" in any letter case is returned as null, so a stored "NULL"
            // string reads the same as an SQL NULL.
            if (value != null && value.equalsIgnoreCase("null")) {
                value = null;
            }
            return value;
        }

        protected int getInt(Cursor cursor, String fieldName) {
            return cursor.getInt(cursor.getColumnIndex(fieldName));
        }

        protected boolean getBoolean(Cursor cursor, String fieldName) {
            // Any nonzero integer reads as true, so 1 and -1 both give true.
            return cursor.getInt(cursor.getColumnIndex(fieldName)) != 0;
        }

        protected float getFloat(Cursor cursor, String fieldName) {
            return cursor.getFloat(cursor.getColumnIndex(fieldName));
        }

        protected double getDouble(Cursor cursor, String fieldName) {
            return cursor.getDouble(cursor.getColumnIndex(fieldName));
        }

        protected long getLong(Cursor cursor, String fieldName) {
            return cursor.getLong(cursor.getColumnIndex(fieldName));
        }

        protected short getShort(Cursor cursor, String fieldName) {
            return cursor.getShort(cursor.getColumnIndex(fieldName));
        }
    }

    /**
     * 用于获取最后插入行id的类
     */
    public class LastInsertIdMapper extends RowMapper<Integer> {
        @Override
        public Integer mapRow(Cursor cursor, int i) {
            // Reads the first column as int; LAST_INSERT_ID_SQL returns a single column.
            return cursor.getInt(0);
        }
    }

    public interface TransactionWork {
        /**
         * Runs with the write lock held inside an open transaction, so the db-taking overloads,
         * which take no lock themselves, fit here.
         */
        void run(SQLiteDatabase db);
    }
}
