package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 异步任务。
 * 
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

  /**
   * 缺省线程池的大小。
   */
  public final static int    THREAD_POOL_SIZE   = 25;

  /**
   * One fixed pool of 25 threads is shared by every task that keeps the default executor.
   */
  protected final static Executor DEFAULT_EXECUTOR           = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

  /**
   * Replaced on every future() call, so cancel and isCancelled refer only to the most recent run.
   */
  protected FutureTask<Void> futureTask;
  protected Executor         executor           = DEFAULT_EXECUTOR;
  protected StackTraceElement[]         callerStack;
  protected Handler          handler;

  /**
   * 构造函数。
   */
  public SafeAsyncTask() {
  }

  public SafeAsyncTask(Handler handler) {
    this.handler = handler;
  }

  public SafeAsyncTask(Executor executor) {
    this.executor = executor;
  }

  public SafeAsyncTask(Handler handler, Executor executor) {
    this.handler = handler;
    this.executor = executor;
  }

  /**
   * Each call builds a new worker, which picks its handler at this point.
   */
  public FutureTask<Void> future() {
    futureTask = new FutureTask<Void>(createWorker());
    return futureTask;
  }

  /**
   * Sets the executor on which this task will run.
   * 
   * @param executor
   * @return Itself.
   */
  public SafeAsyncTask<ResultT> setExecutor(Executor executor) {
    this.executor = executor;
    return this;
  }

  public Executor getExecutor() {
    return this.executor;
  }

  /**
   * Sets the handler onto which the task result/error will be posted. If none is set, the main thread's handler is
   * used.
   * 
   * @param handler
   * @return Itself.
   */
  public SafeAsyncTask<ResultT> setHandler(Handler handler) {
    this.handler = handler;
    return this;
  }

  public Handler getHandler() {
    return this.handler;
  }

  /**
   * Starts the task on a background thread, producing a {@link ResultT} object which will be transmitted to the
   * {@link #onSuccess(Object)} callback method through the task's handler.
   */
  public void execute() {
    // The stack is captured on the calling thread, so background failures can be extended with the
    // call site.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    runWithStack(stackTrace);
  }

  protected void runWithStack(StackTraceElement[] stack) {
    this.callerStack = stack;
    executor.execute(future());
  }

  // [Future implementation]

  public boolean cancel(boolean mayInterruptIfRunning) {
    // Cancelling before execute or future() is an error rather than a no-op.
    if (futureTask == null) {
      throw new UnsupportedOperationException("You cannot cancel this task before calling future()");
    }

    return futureTask.cancel(mayInterruptIfRunning);
  }

  public boolean isCancelled() {
    // Before the first run this reports false.
    return futureTask == null ? false : futureTask.isCancelled();
  }

  // [Callback interfaces]

  /**
   * Called before task is started.
   */
  protected void onPreExecute() {
  }

  /**
   * Called when execution succeeds.
   * 
   * @param result The value returned from {@link #call()}.
   */
  protected void onSuccess(ResultT result) {
  }

  /**
   * Called when the task was interrupted.
   * 
   * @param e The value thrown from {@link #call()}.
   */
  protected void onException(Exception e) {

    // By default onException, handleException and onError form one chain, so every failure reaches
    // the log unless overridden.
    handleException(e);
  }

  /**
   * Called when an uncaught exception occurs.
   * 
   * @param e The value thrown from {@link #call()}.
   */
  protected void handleException(Exception e) {
    onError(e);
  }

  /**
   * Called when an unexpected exception occurs.
   * 
   * @param e The value thrown from {@link #call()}.
   */
  protected void onError(Throwable e) {
    Log.e("SafeAsyncTask", "Throwable caught during background processing", e);
  }

  /**
   * Called after either {@link #onSuccess(Object)} or then {@link #onError(Throwable)} regardless of what happens.
   */
  protected void onFinally() {
  }

  // [Worker support]

  /**
   * Creates the background work runner.
   * 
   * @return The worker.
   */
  protected TaskWorker<ResultT> createWorker() {
    return new TaskWorker<ResultT>(this);
  }

  // [Worker implementation]

  /**
   * Worker that runs the task on the calling thread and dispatches its results to the {@link SafeAsyncTask}.
   * 
   */
  public static class TaskWorker<ResultT> implements Callable<Void> {
    protected SafeAsyncTask<ResultT> task;
    protected Handler handler;

    public TaskWorker(SafeAsyncTask<ResultT> task) {
      this.task = task;
      // With no handler set, callbacks run on the main thread.
      this.handler = task.handler != null ? task.handler : new Handler(Looper.getMainLooper());
    }

    @Override
    public Void call() {
      return execute();
    }

    /**
     * preExecute, the work and postResult run in that order, and postFinally runs on every path.
     * An exception thrown by onSuccess lands in the catch below and is reported as a failure.
     */
    public Void execute() {
      try {
        preExecute();

        // Run the task.
        ResultT result = doInBackground();
        postResult(result);
      } catch (Exception e) {

        Exception ex = e;
        try {
          // Failures while reporting are swallowed so that postFinally still runs.
          postException(ex);
        } catch (Exception e2) {
          // Unresolvable exception.
        }
        return null;
      } catch (Throwable t) {
        // This must be an error. So lets update the stack trace of the throwable so that we
        // can preserve the callsite.
        final Throwable t2 = t;

        try {
          postThrowable(t2);
        } catch (Exception e) {
          // Unresolvable exception.
        }
        return null;
      } finally {
        postFinally();
      }

      // No error
      return null;
    }

    // [Override points and runner logic]

    protected void preExecute() {
      postToMain(new Callable<Object>() {
        public Object call() {
          task.onPreExecute();
          return null;
        }
      });
    }

    protected ResultT doInBackground() throws Exception {
      return task.call();
    }

    @SuppressWarnings("rawtypes")
    protected void postResult(final ResultT result) {

      postToMain(new Callable<Object>() {
        public Object call() {
          task.onSuccess(result);
          return null;
        }

      });
    }

    protected void postException(final Exception exception) {
      // Update the stack trace of the exception by adding the caller's stack to
      // to it. That way you can actually see the callsite.
      if (task.callerStack != null) {
        // The exception's own trace is extended in place with the caller's frames, appended after
        // its own.
        ArrayList<StackTraceElement> newStack = new ArrayList<StackTraceElement>(Arrays.asList(exception.getStackTrace()));
        newStack.addAll(Arrays.asList(task.callerStack));
        exception.setStackTrace(newStack.toArray(new StackTraceElement[newStack.size()]));
      }

      // Call onException or handleException on the task.
      postToMain(new Callable<Object>() {
        public Object call() {
          // Interruptions go to onException and everything else to handleException. With the
          // default onException both end in handleException.
          if ((exception instanceof InterruptedException) || (exception instanceof InterruptedIOException)) {
            task.onException(exception);
          } else {
            task.handleException(exception);
          }
          return null;
        }
      });
    }

    protected void postThrowable(final Throwable throwable) {

      // Update the stack trace of the throwable by adding the caller's stack to
      // to it. That way you can actually see the callsite.
      if (task.callerStack != null) {
        ArrayList<StackTraceElement> newStack = new ArrayList<StackTraceElement>(Arrays.asList(throwable.getStackTrace()));
        newStack.addAll(Arrays.asList(task.callerStack));
        throwable.setStackTrace(newStack.toArray(new StackTraceElement[newStack.size()]));
      }

      // Call onError on the task.
      postToMain(new Callable<Object>() {
        @SuppressWarnings("rawtypes")
        public Object call() {
          task.onError(throwable);
          return null;
        }
      });
    };

    protected void postFinally() {
      postToMain(new Callable<Object>() {
        public Object call() {
          task.onFinally();
          return null;
        }
      });
    }

    /**
     * This blocks the worker until the callable has run on the handler's thread. Called from that
     * same thread, the post could never run and await would never return.
     */
    protected void postToMain(final Callable<Object> callable) {
      try {
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] errors = new Exception[1];
        handler.post(new Runnable() {
          public void run() {
            try {
              callable.call();
            } catch (Exception e) {
              errors[0] = e;
            } finally {
              // The latch is always released, even when the callable throws an Error.
              latch.countDown();
            }
          }
        });
        latch.await();
        if (errors[0] != null) {
          // Exceptions from UI callbacks are rethrown on the worker thread.
          throw errors[0];
        }
      } catch (Throwable t) {
        // Checked exceptions, including an interrupted await, are rethrown unwrapped.
        throw TaskWorker.<RuntimeException>sneakyThrow(t);
      }
      return;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased, so the original throwable propagates unchanged.
      throw (T) thrown;
    }
  }
}
