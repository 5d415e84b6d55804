/*
 * Checks cancellation of a thread whose job has started a branch: the test waits until the branch
 * is running and cancels the root. It then expects the job's sleep to be interrupted, the canceled
 * callback to fire, the branch to carry its own stored exception, no completion, and a second
 * cancel to throw.
 */
package talmerel.reactivethread;

import static org.junit.Assert.*;
import static talmerel.reactivethread.Recorder.await;
import static talmerel.reactivethread.Recorder.join;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

/** Canceling a thread and its branches. */
public class CancelTest {

    @Test public void cancelInterruptsJobCancelsBranchesAndNeverCompletes() throws Throwable {
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicReference<ReactiveThread> branch = new AtomicReference<ReactiveThread>();
        final Runnable sleeper = new Runnable(){
            @Override public void run(){ try{Thread.sleep(60000);}catch(InterruptedException e){} }
        };
        final Recorder.Job job = new Recorder.Job(){
            @Override void body() throws Exception {
                // The branch is added and started from inside the job; the reference lets the test
                // thread join it later.
                branch.set(ReactiveThread.get().addBranch(sleeper, "b"));
                branch.get().start();
                started.countDown();
                // Cancel must interrupt this sleep well before its sixty seconds end.
                try{ Thread.sleep(60000); fail("not interrupted"); }catch(InterruptedException expected){}
                // The job's next report gets the stored exception.
                try{ ReactiveThread.get().updateProgress(0.05); fail(); }
                catch(JobCanceledException e){ assertSame(ReactiveThread.get().getJobCanceledException(), e); }
            }
        };
        final Recorder rec = new Recorder();
        final ReactiveThread rt = ReactiveThread.create(job, rec);
        rt.start();
        await(started);
        rt.cancel();
        await(rec.canceled);
        join(rt);
        join(branch.get());
        job.check();
        assertNotNull(branch.get().getJobCanceledException());
        assertEquals(0, rec.completions.get());
        // Canceling again throws the exception already stored on the thread.
        try{ rt.cancel(); fail(); }catch(JobCanceledException e){ assertSame(rt.getJobCanceledException(), e); }
    }
}
