/*
 * Opens a prebuilt SQLite file: on construction, unless told not to, it resolves the file inside
 * the external databases folder and copies the matching asset there only when no file exists yet,
 * so data written later is kept. getDatabasePath then reports that file to BaseDao.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public abstract class FileDao extends BaseDao {

    private File dbFile;

    public FileDao(Context context) {
        this(context, true);
    }

    /**
     * With initDatabase false, initDatabase must be called before the first query, because
     * getDatabasePath reads dbFile, which is only set there.
     */
    public FileDao(Context context, boolean initDatabase) {
        super(context);
        if (initDatabase) {
            initDatabase(context);
        }
    }

    protected void initDatabase(Context context) {
        ensureDbFile(context);
        if (!dbFile.exists()) {
            // getDbName names the asset and getDbFileName the copy; they differ only when a
            // subclass overrides getDbFileName.
            copyAsset(getDbName(), getDbFileName());
        }
    }

    protected abstract String getDbName();

    protected String getDbFileName() {
        return getDbName();
    }

    @Override
    protected String getDatabasePath() {
        return dbFile.getAbsolutePath();
    }

    private void ensureDbFile(Context context) {
        if (dbFile == null) {
            File fileDir = getDatabaseDir(context, true);

            dbFile = new File(fileDir, getDbFileName());
        }
    }

}
