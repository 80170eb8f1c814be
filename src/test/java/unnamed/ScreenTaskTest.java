/*
 * Runs the embedding app's screen tasks under Robolectric. A task's work runs on a worker thread,
 * and its show, success or exception, and hide callbacks are recorded as strings in order. Each
 * test waits for "hide", which comes last, before comparing the whole list. Failures are sorted by
 * type, cause and message into their own handler, and a cancelled task delivers nothing more.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.zenretia.communication.testing.Rig;
import net.zenretia.communication.testing.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Background tasks of the embedding app's screens, BaseActivity and BaseFragment. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTaskTest {

    /**
     * Lets a lambda throw any case's exception: runtime ones are thrown as they are, and others
     * are wrapped.
     */
    private static RuntimeException thrown(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    @Test
    public void activityTasksRunOffTheMainThreadAndDeliverOnIt() {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).create().get();
        activity.work = args -> "done with " + args.length;
        activity.startTask(1);
        Rig.await("the task", 10000, () -> activity.calls.contains("hide"));
        assertEquals(Arrays.asList("show", "success 1 done with 0", "hide"), activity.calls);
        // The work ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), activity.worker);

        activity.calls.clear();
        // The arguments reach the work as its array, so two strings give "done with 2", while
        // startTask with none gave 0.
        activity.startTaskWithArgs(2, "a", "b");
        Rig.await("the task with arguments", 10000, () -> activity.calls.contains("hide"));
        assertEquals(Arrays.asList("show", "success 2 done with 2", "hide"), activity.calls);

        activity.toast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFailureReachesItsHandler() {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).create().get();
        // Lists each failure and the handler it must reach. Causes are looked through too, so an
        // RpcError inside a RuntimeException still counts as network. IotException is sorted by
        // its message: "LogonTimeoutException" and "VersionTooLowException" pick their own
        // handlers, and any other text goes to business.
        Object[][] cases = {
                {new RequestTimeoutException(new SocketTimeoutException()), "timeout"},
                {new RpcError(new ConnectException()), "network"},
                {new RuntimeException(new RpcError(new UnknownHostException())), "network"},
                {new RemoteServerError("HTTP 500"), "server 7"},
                {new RpcError(new IOException()), "rpc"},
                {new LogonTimeoutException(), "logon"},
                {new IotException("LogonTimeoutException"), "logon"},
                {new IotException("VersionTooLowException"), "version"},
                {new IotException("余额不足"), "business"},
                {new DuplicateKeyException(), "duplicate"},
                {new IllegalStateException(), "unknown"},
        };
        for (Object[] failure : cases) {
            activity.calls.clear();
            activity.work = args -> {
                throw thrown((Exception) failure[0]);
            };
            activity.startTask(7);
            // Each case waits for hide, then checks that the exception callback names the thrown
            // class and comes before its handler.
            Rig.await(failure[1].toString(), 10000, () -> activity.calls.contains("hide"));
            assertEquals(Arrays.asList("show", "exception 7 " + failure[0].getClass().getSimpleName(), failure[1], "hide"),
                    activity.calls);
        }
    }

    @Test
    public void cancelledTasksDeliverNothing() {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).create().get();
        CountDownLatch release = new CountDownLatch(1);
        // The work blocks on the latch, so the cancel surely lands while it runs; whether it then
        // returns "interrupted" or "late", no result and no hide may be delivered.
        activity.work = args -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return "interrupted";
            }
            return "late";
        };
        activity.startTask(3);
        Rig.await("the task to start", 10000, () -> activity.calls.contains("show"));
        activity.cancel();
        release.countDown();
        Rig.idle(500);
        assertEquals(Arrays.asList("show"), activity.calls);
    }

    @Test
    public void fragmentTasksDeliverTheirResultsAndFailures() {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).create().get();
        TaskFragment fragment = new TaskFragment();
        // commitNow attaches the fragment before its first task starts.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "tasks").commitNow();

        fragment.startTaskWithArgs(4, "x");
        Rig.await("the fragment's task", 10000, () -> fragment.calls.contains("hide"));
        assertEquals(Arrays.asList("show", "success 4 x", "hide"), fragment.calls);

        fragment.calls.clear();
        fragment.fail = true;
        fragment.startTask(5);
        // A RemoteServerError from the work reaches handleRemoteServerException with the task id,
        // after onAsyncTaskException.
        Rig.await("the fragment's failure", 10000, () -> fragment.calls.contains("hide"));
        assertEquals(Arrays.asList("show", "exception 5", "server 5", "hide"), fragment.calls);

        fragment.calls.clear();
        // Cancelling straight after the start leaves nothing recorded, not even show.
        fragment.startTask(6);
        fragment.cancel();
        Rig.idle(500);
        assertEquals(Collections.emptyList(), fragment.calls);

        fragment.toast("已取餐");
        assertEquals("已取餐", ShadowToast.getTextOfLatestToast());
    }

    /** An embedding app's fragment. */
    public static class TaskFragment extends BaseFragment {
        /**
         * Written from the task callbacks and read by the test thread's waits, hence synchronized.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set on the test thread and read in onAsyncTaskCall on the worker, hence volatile.
         */
        volatile boolean fail;

        @Override
        public Object onAsyncTaskCall(int taskId, Object... args) {
            // Returns the first argument as the result, so a task started with "x" succeeds with
            // data "x".
            if (fail) {
                throw new RemoteServerError("HTTP 503");
            }
            return args[0];
        }

        @Override
        public void onAsyncTaskSuccess(ResultCode resultCode) {
            calls.add("success " + resultCode.getCode() + " " + resultCode.getData());
        }

        @Override
        public void onAsyncTaskException(ResultCode resultCode) {
            calls.add("exception " + resultCode.getCode());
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
        public void handleRemoteServerException(int taskId, RemoteServerError ex) {
            calls.add("server " + taskId);
        }

        void toast(String text) {
            showToast(text);
        }

        void cancel() {
            cancelAllTasks();
        }
    }
}
