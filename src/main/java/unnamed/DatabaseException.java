/*
 * Unchecked wrapper that keeps the failing exception as its cause.
 */
package unnamed;

/**
 * 数据库操作异常
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(Exception cause) {
        super(cause);
    }
}
