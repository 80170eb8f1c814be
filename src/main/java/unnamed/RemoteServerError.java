/*
 * Unchecked error whose message holds the HTTP status and the server's error text.
 */
package unnamed;

/**
 * 服务器返回错误的HTTP状态码。
 */
public class RemoteServerError extends RuntimeException {

    public RemoteServerError(String message) {
        super(message);
    }
}
