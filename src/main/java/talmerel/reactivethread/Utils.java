package talmerel.reactivethread;

public class Utils {
    public static boolean waitTill(final ReactiveThread rt,final long millis,final long steps,final double tillProgress) throws InterruptedException {
        // wait needs rt's monitor; a thread's monitor is notified when that thread dies, which
        // ends the wait early.
        synchronized(rt){
            final long base = System.currentTimeMillis();
            long elapsed = 0;
            // Progress, not isAlive, tells when work is left: a root from create(c,name,r...) never
            // runs itself, and branches may outlive the thread that added them.
            while(rt.getProgress()<1) {
                final long delay = millis - elapsed;
                if (delay <= 0)  break; 
                // Min keeps the last wait from running past the deadline.
                rt.wait(Math.min(steps,delay));
                elapsed = System.currentTimeMillis()-base;
                if(rt.getProgress()>tillProgress)  break;
            }
        }
        return rt.getProgress()>tillProgress;
    }
}
