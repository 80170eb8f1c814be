/*
 * Unchecked error wrapping the timeout that ended a request.
 */
package unnamed;

/**
 * 请求超时
 */
public class RequestTimeoutException extends RuntimeException {

    public RequestTimeoutException(Throwable cause) {
        super(cause);
    }
}
