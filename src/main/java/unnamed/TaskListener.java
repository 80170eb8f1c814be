package unnamed;

/**
 * BackgroundTask calls onAsyncTaskCall on the executor thread, and calls success and exception
 * callbacks through its handler.
 */
public interface TaskListener {

  /**
   * 在后台执行任务时调用。
   * 
   * @param taskId
   * @param args 任务参数
   * @return
   */
  public Object onAsyncTaskCall(int taskId, Object... args);

  /**
   * 任务执行正常无错误后调用。
   * 
   * @param resultCode
   */
  public void onAsyncTaskSuccess(ResultCode resultCode);

  /**
   * 任务执行出现异常时调用。
   * 
   * @param resultCode
   */
  public void onAsyncTaskException(ResultCode resultCode);

  /**
   * 任务执行结束时调用。
   * 
   * @param task
   */
  public void onAsyncTaskFinally(BackgroundTask task);

}
