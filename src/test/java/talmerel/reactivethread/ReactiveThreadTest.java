/*
 * Checks how a ReactiveThread runs its job and its branches and when it reports completion. A job
 * that throws still completes once, and its exception reaches the thread's uncaught handler
 * wrapped. A root completes only after every branch it was created with, and a parent completes
 * only after a branch its job started, even once its own job has returned. Branching and get()
 * outside the running thread throw IllegalStateException.
 */
package talmerel.reactivethread;

import static org.junit.Assert.*;
import static talmerel.reactivethread.Recorder.await;
import static talmerel.reactivethread.Recorder.join;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

/** Running a job, branches at creation and branches from inside a running job. */
public class ReactiveThreadTest {

    @Test public void runsJobOnItsOwnThreadCompletesOnceEvenWhenItThrows() throws Exception {
        final IllegalArgumentException boom = new IllegalArgumentException("boom");
        final AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
        final AtomicReference<Throwable> uncaught = new AtomicReference<Throwable>();
        final Recorder rec = new Recorder();
        final ReactiveThread rt = ReactiveThread.create(new Runnable(){
            @Override public void run(){ ranOn.set(Thread.currentThread()); throw boom; }
        }, rec);
        // Set before start so the wrapped exception is captured here rather than printed by the
        // default handler.
        rt.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override public void uncaughtException(Thread t, Throwable e){ uncaught.set(e); }
        });
        rt.start();
        await(rec.completed);
        join(rt);
        // The job ran on the ReactiveThread itself, not on a separate thread.
        assertSame(rt, ranOn.get());
        assertEquals(1, rec.completions.get());
        // Rethrown wrapped, with the starter's trace suppressed on the job's exception.
        assertTrue(uncaught.get() instanceof RuntimeException);
        assertSame(boom, uncaught.get().getCause());
        assertEquals("Started here", boom.getSuppressed()[0].getMessage());
    }

    @Test public void rootStartsEveryBranchAndCompletesAfterTheLast() throws Exception {
        final CountDownLatch started = new CountDownLatch(2);
        final CountDownLatch release = new CountDownLatch(1);
        final Runnable branch = new Runnable(){
            @Override public void run(){
                started.countDown();
                try{release.await();}catch(InterruptedException e){}
            }
        };
        final Recorder rec = new Recorder();
        // A root made from a callback, a name and two branches sharing one Runnable; each branch
        // gets its own thread, since both must reach the latch while the other is still held.
        final ReactiveThread root = ReactiveThread.create(rec, "job", branch, branch);
        root.start();
        await(started);
        // Both branches are held, so no completion yet.
        assertEquals(0, rec.completions.get());
        release.countDown();
        await(rec.completed);
        assertEquals(1, rec.completions.get());
    }

    @Test public void branchAddedFromRunningJobDelaysParentCompletion() throws Throwable {
        final CountDownLatch release = new CountDownLatch(1);
        final Recorder rec = new Recorder();
        final Recorder.Job job = new Recorder.Job(){
            @Override void body() throws Exception {
                ReactiveThread.get().addBranch(new Runnable(){
                    @Override public void run(){ try{release.await();}catch(InterruptedException e){} }
                }, "b").start();
            }
        };
        final ReactiveThread parent = ReactiveThread.create(job, rec);
        parent.start();
        // The parent's own job has returned here, yet completion must wait for the branch.
        join(parent);
        job.check();
        assertEquals(0, rec.completions.get());
        release.countDown();
        await(rec.completed);
        assertEquals(1, rec.completions.get());
    }

    @Test public void onlyTheRunningThreadMayBranchOrGetItself() {
        final ReactiveThread rt = ReactiveThread.create(new Runnable(){
            @Override public void run(){}
        }, CompletionCallback.DUMMY);
        // Called from the test thread on a thread that was never started.
        try{ rt.addBranch(rt, "b"); fail(); }catch(IllegalStateException expected){}
        // The test thread is not a ReactiveThread.
        try{ ReactiveThread.get(); fail(); }catch(IllegalStateException expected){}
    }
}
