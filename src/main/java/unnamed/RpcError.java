/*
 * Unchecked wrapper that keeps the underlying failure as its cause.
 */
package unnamed;

/**
 * 接口调用失败（网络或读写错误），原因为其cause
 */
public class RpcError extends RuntimeException {

    public RpcError(Throwable cause) {
        super(cause);
    }
}
