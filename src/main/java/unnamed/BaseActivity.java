/*
 * Activity base that starts numbered background tasks with itself as both TaskListener and
 * UiErrorHandler, and keeps each task in a set until it finishes or is cancelled. Task work and
 * the error handlers default to no-ops, so subclasses override onAsyncTaskCall and the handlers
 * they need; unknown and RPC errors are only logged. Tasks leave the set one at a time through
 * onTaskFinally, or all at once through cancelAllTasks.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import net.zenretia.communication.library.utils.LogUtils;

/**
 * Activity基类。
 * 
 */
public class BaseActivity extends AppCompatActivity implements TaskListener, UiErrorHandler {

  /**
   * Entries are removed in onTaskFinally or all cleared by cancelAllTasks.
   */
  private Set<BackgroundTask<?>> runningTasks = new HashSet<BackgroundTask<?>>();

  public BaseActivity() {
    super();
  }

  public void startTask(int taskId) {
    // Shows the progress dialog and passes an empty argument array, not null.
    startTaskWithDialog(true, taskId);
  }

  public void startTaskWithArgs(int taskId, Object... args) {
    startTaskWithDialog(true, taskId, args);
  }

  public void startTaskWithDialog(boolean showDialog, int taskId, Object... args) {
    BackgroundTask<Object> task = new BackgroundTask<Object>(taskId, args, this);
    // Added before execute so cancelAllTasks can reach the task even while it is still queued on
    // the executor.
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

  protected void showToast(final String text) {
    // Posting to the UI thread lets background code, such as onAsyncTaskCall, call this directly.
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
      }

    });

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

  /**
   * 取消当前正在执行的任务。
   */
  protected final void cancelAllTasks() {
    /*
     * 逐一取消尚未取消的任务。
     */
    for (BackgroundTask<?> task : runningTasks) {
      // Detaching the UI handler and listener makes the task's exception and finally callbacks
      // return early, so onTaskFinally never removes it; the clear below accounts for that.
      if (!task.isCancelled()) {
        task.cancel(true);
        task.setUiCallback(null);
        task.setListener(null);
      }
    }
    runningTasks.clear();
  }

  public Resources getResourcesWithDefaults() {
    Resources res = super.getResources();
    // Applies a default Configuration to the activity's own Resources object, so later lookups
    // through it see the defaults too, not only the returned value.
    Configuration config = new Configuration();
    config.setToDefaults();
    res.updateConfiguration(config, res.getDisplayMetrics());
    return res;
  }

  protected void cleanupOnDestroy() {
    // Runs the superclass destroy step, then cancels tasks; it does not override onDestroy, so
    // subclasses must call it themselves.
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
