/*
 * Contract for the UI side of background tasks: showing and hiding progress, tips for timeouts and
 * lost network, one handler for each kind of failure, and a final hook that receives the task.
 */
package unnamed;

/**
 * 全局错误处理接口
 */
public interface UiErrorHandler {

    void showProgressDialog();

    void hideProgressDialog();

    void showRequestTimeoutTip();

    void showNetworkUnavailableTip();

    void handleRemoteServerException(int errorCode, RemoteServerError remoteServerError);

    void handleRpcException(RpcError rpcError);

    void handleLogonTimeoutException(BackgroundTask<?> task);

    void handleUnknownException(Exception e);

    void handleVersionTooLowException(IotException e);

    void handleDuplicateKeyException(Exception e);

    void onTaskFinally(BackgroundTask<?> task);

    void handleBusinessException(IotException e);
}
