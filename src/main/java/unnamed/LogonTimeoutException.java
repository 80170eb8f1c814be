package unnamed;

/**
 * 登录超时
 */
public class LogonTimeoutException extends RuntimeException {
}
