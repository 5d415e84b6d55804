package talmerel.reactivethread;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test callback: counts each event and lets a test wait for the first completed or canceled.
 */
class Recorder implements CompletionCallback {
    /**
     * Count 1, so each latch marks only the first event; completions counts every one, catching a
     * double completion.
     */
    final CountDownLatch completed = new CountDownLatch(1);
    final CountDownLatch canceled = new CountDownLatch(1);
    final AtomicInteger completions = new AtomicInteger();
    /**
     * Volatile: written on the reporting thread, read on the test thread.
     */
    volatile ReactiveThread lastProgressed = null;

    @Override public void completed(ReactiveThread rt) { completions.incrementAndGet(); completed.countDown(); }
    @Override public void canceled(ReactiveThread rt) { canceled.countDown(); }
    @Override public void progressed(ReactiveThread rt) { lastProgressed = rt; }

    /** Waits generously, so a slow machine does not fail the test. */
    static void await(final CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(30, TimeUnit.SECONDS));
    }

    static void join(final Thread t) throws InterruptedException {
        // Bounded wait; the isAlive check turns a hang into a test failure.
        t.join(30000);
        assertTrue("still running: "+t, !t.isAlive());
    }

    /**
     * A job whose assertion failures, made on its own thread, are rethrown on the test's thread by
     * check().
     */
    static abstract class Job implements Runnable {
        /**
         * Volatile, as it is set on the job thread and read by check() on the test thread.
         */
        private volatile Throwable failure = null;
        abstract void body() throws Exception;
        /**
         * Catching Throwable keeps AssertionError from fail() too.
         */
        @Override public void run(){ try{body();}catch(Throwable t){failure = t;} }
        void check() throws Throwable { if(failure!=null) throw failure; }
    }
}
