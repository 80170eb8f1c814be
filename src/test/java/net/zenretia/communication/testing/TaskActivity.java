/*
 * Runs a test's work as the activity's background task and records every callback into one ordered
 * list, so a test can assert which handler ran and in what order. A test sets work, calls
 * startTask, then waits on calls; onAsyncTaskCall runs work on the task's thread, and the result
 * or failure comes back through the success, exception, progress and tip callbacks, which each
 * append one entry.
 */
package net.zenretia.communication.testing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.IotException;
import unnamed.RemoteServerError;
import unnamed.ResultCode;
import unnamed.RpcError;

/** An embedding app's screen: runs work as its background task and keeps every callback, in order. */
public class TaskActivity extends BaseActivity {

    /**
     * Replaced per case by the test; the default returns null, so a task started without setting
     * it succeeds with null data.
     */
    public volatile Function<Object[], Object> work = args -> null;

    /**
     * Volatile because it is written on the task's thread and read by the test thread afterwards.
     */
    public volatile Thread worker;

    /**
     * Synchronized because entries are appended from callback threads while the test thread polls
     * and reads it.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public Object onAsyncTaskCall(int taskId, Object... args) {
        // Records the thread before running work, so it is set even when work throws.
        worker = Thread.currentThread();
        return work.apply(args);
    }

    @Override
    public void onAsyncTaskSuccess(ResultCode resultCode) {
        calls.add("success " + resultCode.getCode() + " " + resultCode.getData());
    }

    @Override
    public void onAsyncTaskException(ResultCode resultCode) {
        // Only the exception's simple class name is kept, so entries compare the same from run to
        // run.
        calls.add("exception " + resultCode.getCode() + " " + resultCode.getException().getClass().getSimpleName());
    }

    public void toast(String text) {
        showToast(text);
    }

    public void cancel() {
        cancelAllTasks();
    }

    @Override
    public void showProgressDialog() {
        calls.add("show");
    }

    @Override
    public void hideProgressDialog() {
        calls.add("hide");
    }

    @Override
    public void showRequestTimeoutTip() {
        calls.add("timeout");
    }

    @Override
    public void showNetworkUnavailableTip() {
        calls.add("network");
    }

    @Override
    public void handleRemoteServerException(int taskId, RemoteServerError ex) {
        calls.add("server " + taskId);
    }

    @Override
    public void handleRpcException(RpcError ex) {
        calls.add("rpc");
    }

    @Override
    public void handleLogonTimeoutException(BackgroundTask<?> task) {
        calls.add("logon");
    }

    @Override
    public void handleUnknownException(Exception ex) {
        calls.add("unknown");
    }

    @Override
    public void handleVersionTooLowException(IotException ex) {
        calls.add("version");
    }

    @Override
    public void handleDuplicateKeyException(Exception ex) {
        calls.add("duplicate");
    }

    @Override
    public void handleBusinessException(IotException ex) {
        calls.add("business");
    }
}
