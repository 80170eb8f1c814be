/*
 * Runs one numbered task off the UI thread by handing its id and arguments to a TaskListener, then
 * reports back through that listener and a UiErrorHandler. SafeAsyncTask posts each callback to
 * its handler, which is the main looper unless another is set, in the order pre-execute, success
 * or exception, then finally. The listener receives a ResultCode with the id, the arguments and
 * either the result or the exception, while the UI handler drives the progress dialog and turns
 * failures into tips.
 */
package unnamed;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.zenretia.communication.library.utils.StringUtils;

/**
 * Activity/Fragment启动的后台任务，该任务在executor指定的线程中运行而不在UI线程中运行。
 * 
 */
public class BackgroundTask<T> extends SafeAsyncTask<T> {

  /**
   * Identifies the task to the listener and is copied, together with args, into every ResultCode
   * built here.
   */
  private int           taskId;
  private Object[]      args;
  private TaskListener  listener;
  private boolean       showDialog = true;
  private UiErrorHandler uiCallback;

  public BackgroundTask() {
  }

  public BackgroundTask(int taskId, Object[] args, TaskListener listener) {
    this.taskId = taskId;
    this.args = args;
    this.listener = listener;
  }

  // 调用包装类进行处理。
  @Override
  public T call() {
    // Without a listener the task does no work and succeeds with a null result.
    if (listener != null) {
      return (T) listener.onAsyncTaskCall(taskId, args);
    }
    return null;
  }

  @Override
  public void onSuccess(T result) {
    // 如果任务已经撤消，取消任务成功的event。
    if (isCancelled()) {
      return;
    }

    // 通知Listener取到值。
    if (listener != null) {
      ResultCode resultCode = new ResultCode(taskId, args);
      resultCode.setData(result);
      listener.onAsyncTaskSuccess(resultCode);
    }
  }

  /**
   * 显示正在处理的过度动画。
   */
  @Override
  protected final void onPreExecute() {
    if (showDialog && uiCallback != null) {
      uiCallback.showProgressDialog();
    }
  }

  @Override
  protected void handleException(Exception e) {
    // This return comes first, so without a UI handler the listener is not told about the
    // exception either.
    if (uiCallback == null) {
      return;
    }

    // 回调Listener使其有机会处理任务抛出的异常或者错误
    if (listener != null) {
      ResultCode resultCode = new ResultCode(taskId, args);
      resultCode.setException(e);
      listener.onAsyncTaskException(resultCode);
    }

    // 系统框架定义了几个通用的ExceptionsHandler：
    if (e instanceof RequestTimeoutException) {
      uiCallback.showRequestTimeoutTip();
    } else if (e instanceof SocketTimeoutException) {
      uiCallback.showRequestTimeoutTip();
    } else if (e instanceof ConnectException || e.getCause() instanceof ConnectException || e instanceof UnknownHostException || e.getCause() instanceof UnknownHostException
        || e.getCause() != null && e.getCause() != e && e.getCause().getCause() != null && e.getCause().getCause() != e.getCause() && e.getCause().getCause() instanceof ConnectException
        || e.getCause() != null && e.getCause() != e && e.getCause().getCause() != null && e.getCause().getCause() != e.getCause() && e.getCause().getCause() instanceof UnknownHostException) {
      // Network failures are matched on the exception, its cause, or the cause's cause, skipping
      // causes that point to themselves; e.g. an IOException wrapping a RuntimeException that
      // wraps a ConnectException lands here.
      uiCallback.showNetworkUnavailableTip();
    } else if (e instanceof RemoteServerError) {
      uiCallback.handleRemoteServerException(taskId, (RemoteServerError) e);
    } else if (e instanceof RpcError) {
      uiCallback.handleRpcException((RpcError) e);
    } else if (e instanceof LogonTimeoutException) {
      uiCallback.handleLogonTimeoutException(this);
    } else if (e instanceof DuplicateKeyException) {
      uiCallback.handleDuplicateKeyException(e);
    }else if (e instanceof IotException) {
      // Messages are compared exactly, so only LogonTimeoutException and VersionTooLowException
      // get special handling; any other message, including null, goes to the business handler.
      if (StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().equals("LogonTimeoutException")) {
        uiCallback.handleLogonTimeoutException(this);
      } else if (StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().equals("VersionTooLowException")) {
        uiCallback.handleVersionTooLowException((IotException) e);
      } else {
        uiCallback.handleBusinessException((IotException) e);
      }
    } else {
      uiCallback.handleUnknownException(e);
    }
  }

  @Override
  protected final void onFinally() {
    if (uiCallback == null) {
      return;
    }

    // The dialog is hidden only when this task was set to show one, matching onPreExecute.
    if (showDialog) {
      uiCallback.hideProgressDialog();
    }

    uiCallback.onTaskFinally(this);
  }

  public void setShowDialog(boolean showDialog) {
    this.showDialog = showDialog;
  }

  public void setUiCallback(UiErrorHandler uiCallback) {
    this.uiCallback = uiCallback;
  }

  public void setListener(TaskListener listener) {
    this.listener = listener;
  }

}
