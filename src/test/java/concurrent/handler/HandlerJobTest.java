package concurrent.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HandlerJobTest {

    /** Records each hook it reaches; compute fails when given an exception to throw. */
    private static class RecordingJob extends BackgroundJob<String> {
        final List<String> calls = new ArrayList<>();
        private final IOException failure;

        RecordingJob(IOException failure) {
            this.failure = failure;
        }

        @Override
        protected String compute() throws IOException {
            calls.add("compute");
            if (failure != null) {
                throw failure;
            }
            return "r";
        }

        @Override
        protected void release(String result) {
            calls.add("release " + result);
        }

        @Override
        protected void onSuccess(String result) {
            calls.add("success " + result);
        }

        @Override
        protected void onError(Exception e) {
            calls.add("error " + e.getMessage());
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled");
        }
    }

    @Test
    public void backgroundJobRunsAtMostOnceAndNotAfterCancel() {
        RecordingJob job = new RecordingJob(null);
        // A second run adds nothing, and a cancel after a completed run reports no "cancelled";
        // the release follows the success.
        job.run();
        job.run();
        job.cancel();
        assertEquals("[compute, success r, release r]", job.calls.toString());

        RecordingJob canceled = new RecordingJob(null);
        // Cancelled before it runs, the job never computes, and the second cancel reports nothing
        // more.
        canceled.cancel();
        canceled.run();
        canceled.cancel();
        assertEquals("[cancelled]", canceled.calls.toString());
    }

    @Test
    public void backgroundJobReportsAFailedComputeWithoutRelease() {
        // A failing compute has no result, so the error is reported and nothing is released.
        RecordingJob job = new RecordingJob(new IOException("disk"));
        job.run();
        assertEquals("[compute, error disk]", job.calls.toString());
    }

    @Test
    public void handlerFutureRunsItsTaskOnTheCallingThread() throws Exception {
        final Thread caller = Thread.currentThread();
        // No executor is given, so the task runs on whichever thread calls run.
        HandlerFuture<Boolean> future = new HandlerFuture<>(null, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Thread.currentThread() == caller;
            }
        });
        assertFalse(future.isDone());
        future.run();
        assertTrue(future.isDone());
        assertTrue(future.get(1, TimeUnit.SECONDS));

        HandlerFuture<String> canceled = new HandlerFuture<>(null, new Runnable() {
            @Override
            public void run() {
                fail("ran after cancel");
            }
        }, "done");
        // A future that has not run yet can still be cancelled, so this returns true.
        assertTrue(canceled.cancel(false));
        canceled.run();
        assertTrue(canceled.isCancelled());
        try {
            canceled.get();
            fail("get after cancel");
        } catch (CancellationException expected) {
        }
        try {
            // A future with no schedule has no delay to report.
            canceled.getDelay(TimeUnit.SECONDS);
            fail("delay is unsupported");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
