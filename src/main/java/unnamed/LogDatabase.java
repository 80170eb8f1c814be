/*
 * Stores log entries in a table inside a database file kept in the application cache directory.
 * The constructor creates the table if it is missing, so inserts, queries and deletes can follow
 * straight away. Rows map back to LogEntry objects through logRowMapper.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import net.zenretia.communication.base.IotApplication;

public class LogDatabase extends FileDao {

    // 创建日志表
    private final String createTableSql = "CREATE TABLE IF NOT EXISTS log (id integer not null primary key AUTOINCREMENT, sub_type integer, tag text not null, message text not null, create_time text not null)";
    // 插入日志
    private final String insertLogSql = "insert into log (sub_type, tag, message, create_time) values(?,?,?,?)";
    // 查询日志
    private final String selectLogSql = "select * from log order by create_time desc";
    // 删除所有日志
    private final String deleteLogSql = "delete from log";

    public LogDatabase(Context context) {
        super(context);
        // 初始化之后，立即创建日志表。
        execute(createTableSql, new String[] {});
    }

    /**
     * 数据库存放目录。
     * @return 缓存目录路径
     */
    @Override
    protected String getExternalDir() {
        return IotApplication.getInstance().getCacheDir().getAbsolutePath();
    }

    /**
     * 数据库名。
     * @return 数据库文件名
     */
    @Override
    protected String getDbName() {
        return "restaurant.db";
    }

    /**
     * 插入日志。
     * @param type     日志类型
     * @param tag      标签
     * @param message  消息
     * @param timeText 创建时间
     */
    public void insertLog(int type, String tag, String message, String timeText) {
        // Values are bound as strings in column order, so type goes into the integer sub_type
        // column.
        execute(insertLogSql, String.valueOf(type), tag, message, timeText);
    }

    /**
     * 查询日志。
     * @return         日志列表
     */
    public List<LogEntry> getLogs() {
        // Sorting uses the create_time text, so newest-first only holds when timeText sorts like
        // time, such as a fixed-width year-first format.
        return queryList(selectLogSql, logRowMapper);
    }

    /**
     * 清除所有日志。
     */
    public void clearLogs() {
        // Empties the table but keeps the table itself.
        execute(deleteLogSql, new String[] {});
    }

    // 日志数据行映射关系
    private BaseDao.RowMapper<LogEntry> logRowMapper = new BaseDao.RowMapper<LogEntry>() {
        @Override
        public LogEntry mapRow(Cursor cursor, int rowIndex) {
            LogEntry log = new LogEntry();
            // The row id goes into level and sub_type goes into number.
            log.setLevel(cursor.getInt(cursor.getColumnIndex("id")));
            log.setNumber(cursor.getInt(cursor.getColumnIndex("sub_type")));
            log.setTag(cursor.getString(cursor.getColumnIndex("tag")));
            log.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            log.setTimeText(cursor.getString(cursor.getColumnIndex("create_time")));
            return log;
        }
    };
}
