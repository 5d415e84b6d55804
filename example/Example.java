/*
 * Starts a root that runs two branches, each running the same four-step job, and prints every
 * combined progress report and the final outcome; main blocks on a latch until the callback
 * reports completion or cancellation, then prints the root's progress.
 */
import java.util.concurrent.CountDownLatch;

import talmerel.reactivethread.CompletionCallback;
import talmerel.reactivethread.ReactiveThread;

/**
 * Runs two branches under one root, prints the combined progress as they report, and the completion.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        // Count 1, released by whichever of completed or canceled fires.
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable work = new Runnable(){
            @Override public void run(){
                for(int step=1; step<=4; step++){
                    try{Thread.sleep(100);}catch(InterruptedException e){return;}
                    // Reports 0.25, 0.5, 0.75, then 1.0 for whichever branch thread runs this.
                    ReactiveThread.get().updateProgress(step/4.0);
                }
            }
        };
        final ReactiveThread root = ReactiveThread.create(new CompletionCallback(){
            @Override public void completed(ReactiveThread rt) {
                System.out.println(rt.getName()+" completed");
                done.countDown();
            }
            @Override public void canceled(ReactiveThread rt) {
                System.out.println(rt.getName()+" canceled");
                done.countDown();
            }
            @Override public synchronized void progressed(ReactiveThread rt) {
                System.out.println(rt.getName()+" progress "+rt.getProgress());
            }
        }, "download", work, work);
        root.start();
        done.await();
        System.out.println("final progress "+root.getProgress());
    }
}
