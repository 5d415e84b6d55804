/*
 * Checks how progress reported inside jobs combines into a thread's progress, reaches the root's
 * callback, is validated and is waited on. Jobs built by reportThenHold report once, signal a
 * latch, then block on a second latch, so each test can read progress while work is still running
 * and release it afterwards to see the value become 1.0.
 */
package talmerel.reactivethread;

import static org.junit.Assert.*;
import static talmerel.reactivethread.Recorder.await;
import static talmerel.reactivethread.Recorder.join;

import java.util.concurrent.CountDownLatch;
import org.junit.Test;

/** Reporting and reading progress, and waiting for it. */
public class ProgressTest {
    /**
     * Tolerance for comparing averaged doubles such as 0.3.
     */
    private static final double EPS = 1e-6;

    /** A job that reports the given progress, then holds until released. */
    private static Runnable reportThenHold(final double progress, final CountDownLatch reported,
            final CountDownLatch release) {
        return new Runnable(){
            @Override public void run(){
                ReactiveThread.get().updateProgress(progress);
                reported.countDown();
                try{release.await();}catch(InterruptedException e){}
            }
        };
    }

    @Test public void branchReportsReachRootCallbackAndCombineOverEveryBranch() throws Exception {
        final CountDownLatch reported = new CountDownLatch(2);
        final CountDownLatch release = new CountDownLatch(1);
        final Runnable branch = reportThenHold(0.5, reported, release);
        final Recorder rec = new Recorder();
        final ReactiveThread root = ReactiveThread.create(rec, "job", branch, branch);
        root.start();
        await(reported);
        // A report made on a branch thread is delivered with the root, not the branch, as
        // argument.
        assertSame(root, rec.lastProgressed);
        // Two branches each at 0.5 average to 0.5.
        assertEquals(0.5, root.getProgress(), EPS);
        release.countDown();
        await(rec.completed);
        assertEquals(1.0, root.getProgress(), EPS);
    }

    @Test public void threadCountsItsOwnJobBesideItsBranches() throws Throwable {
        final CountDownLatch reported = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Runnable noop = new Runnable(){ @Override public void run(){} };
        final Runnable job = new Runnable(){
            @Override public void run(){
                // Added but never started, so each counts as 0.
                ReactiveThread.get().addBranch(noop, "a");
                ReactiveThread.get().addBranch(noop, "b");
                reportThenHold(0.9, reported, release).run();
            }
        };
        final ReactiveThread rt = ReactiveThread.create(job, CompletionCallback.DUMMY);
        rt.start();
        await(reported);
        // Own job at 0.9 plus two branches at 0: (0.9+0+0)/3 = 0.3.
        assertEquals(0.3, rt.getProgress(), EPS);
        release.countDown();
        join(rt);
        // With no job and no branches, progress is 1.0.
        assertEquals(1.0, ReactiveThread.create(CompletionCallback.DUMMY, "none").getProgress(), EPS);
    }

    @Test public void reportsMustRiseAndStayBelowOneWhileRunning() throws Throwable {
        final Recorder.Job job = new Recorder.Job(){
            @Override void body() {
                final ReactiveThread me = ReactiveThread.get();
                // 0 is rejected, as is a report lower than the previous one.
                try{ me.updateProgress(0); fail("0 accepted"); }catch(IllegalStateException expected){}
                me.updateProgress(0.5);
                try{ me.updateProgress(0.4); fail("lower accepted"); }catch(IllegalStateException expected){}
                me.updateProgress(1.0);
                // 1.0 is accepted, but progress stays below 1 until the job ends.
                assertTrue(me.getProgress() < 1);
                // 1.5 must not throw; check() would rethrow if it did.
                me.updateProgress(1.5);
            }
        };
        final ReactiveThread rt = ReactiveThread.create(job, CompletionCallback.DUMMY);
        rt.start();
        join(rt);
        job.check();
    }

    @Test public void waitTillTrueOncePassedFalseWhenTimeRunsOut() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final Recorder rec = new Recorder();
        final ReactiveThread root = ReactiveThread.create(rec, "w",
                reportThenHold(0.5, new CountDownLatch(1), release));
        root.start();
        // Progress 0.5 is already past 0.4.
        assertTrue(Utils.waitTill(root, 5000, 50, 0.4));
        final long start = System.currentTimeMillis();
        // 0.6 is never reached while the job is held, so this returns false once the 200 ms limit
        // has passed.
        assertFalse(Utils.waitTill(root, 200, 50, 0.6));
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(0.5, root.getProgress(), EPS);
        release.countDown();
        await(rec.completed);
        assertEquals(1.0, root.getProgress(), EPS);
    }
}
