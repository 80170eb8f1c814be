/*
 * Fragment counterpart of the activity base: starts numbered background tasks with itself as
 * listener and UI error handler, tracks them in a set, and on cleanup cancels and detaches them
 * all. The handlers default to no-ops, apart from logging unknown and RPC errors.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import net.zenretia.communication.library.utils.LogUtils;

/**
 * Fragment基类。
 * 
 */
public class BaseFragment extends Fragment implements TaskListener, UiErrorHandler {

  /**
   * onTaskFinally removes one task; cancelAllTasks clears them all.
   */
  private Set<BackgroundTask<?>> runningTasks = new HashSet<BackgroundTask<?>>();

  public BaseFragment() {
    super();
  }

  public void startTask(int taskId) {
    startTaskWithDialog(true, taskId);
  }

  public void startTaskWithArgs(int taskId, Object... args) {
    startTaskWithDialog(true, taskId, args);
  }

  public void startTaskWithDialog(boolean showDialog, int taskId, Object... args) {
    BackgroundTask<Object> task = new BackgroundTask<Object>(taskId, args, this);
    // Registered before execute so a task can be cancelled while it still waits on the executor.
    runningTasks.add(task);

    task.setUiCallback(this);
    task.setShowDialog(showDialog);
    task.execute();
  }

  public void executeTask(BackgroundTask<?> task) {
    executeTaskWithDialog(task, true);
  }

  public void executeTaskWithDialog(BackgroundTask<?> task, boolean showDialog) {
    runningTasks.add(task);

    task.setUiCallback(this);
    task.setShowDialog(showDialog);
    task.execute();
  }

  protected void showToastResource(int id) {
    showToast(getString(id));
  }

  protected void showToast(String text) {
    // Unlike the activity version, this is not posted to the UI thread, and it uses whichever
    // activity is attached at call time as the context.
    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
  }

  @Override
  public Object onAsyncTaskCall(int taskId, Object... args) {
    return null;
  }

  @Override
  public void onAsyncTaskSuccess(ResultCode resultCode) {
  }

  @Override
  public void onAsyncTaskException(ResultCode resultCode) {
  }

  @Override
  public void onAsyncTaskFinally(BackgroundTask task) {
    runningTasks.remove(task);
  }

  protected final void cancelAllTasks() {
    for (BackgroundTask<?> task : runningTasks) {
      // Tasks already cancelled are left alone; those cancelled here lose their UI handler and
      // listener, so their late callbacks reach neither this fragment nor the set, which is
      // cleared below.
      if (!task.isCancelled()) {
        task.cancel(true);
        task.setUiCallback(null);
        task.setListener(null);
      }
    }
    runningTasks.clear();
  }

  /**
   * 释放资源，包括取消所有的任务。
   */
  public void cleanupOnDestroy() {
    // Calls the fragment's onDestroy directly and then cancels tasks; it is public and not an
    // override, so owners must invoke it.
    super.onDestroy();
    cancelAllTasks();
  }

  public void showProgressDialog() {
  }

  public void hideProgressDialog() {
  }

  public void showRequestTimeoutTip() {

  }

  public void showNetworkUnavailableTip() {

  }

  public void handleRemoteServerException(int taskId, RemoteServerError ex) {
  }

  public void handleRpcException(RpcError ex) {
    handleUnknownException(ex);
  }

  public void handleLogonTimeoutException(BackgroundTask<?> task) {
  }

  public void handleUnknownException(Exception ex) {
    /**
     * 默认情况下未处理异常在日志里有输出。
     */
    LogUtils.e(this.getClass().getName(), ex.getMessage(), ex);

  }

  public void handleVersionTooLowException(IotException ex) {

  }

  @Override
  public void handleDuplicateKeyException(Exception ex) {

  }

  @Override
  public void onTaskFinally(BackgroundTask<?> task) {
    runningTasks.remove(task);
  }

  @Override
  public void handleBusinessException(IotException ex) {
    
  }
}
