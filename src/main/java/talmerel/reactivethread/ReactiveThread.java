package talmerel.reactivethread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a thread which makes it easy to find the status of the process running inside this thread.
 * We can cancel a thread, add branches to it and retrieve the combined progress.
 */
public final class ReactiveThread extends Thread{
    private Throwable startedBy = null;
    
    private final CompletionCallback c;
    
    /**
     * Branches of this thread that have not finished yet; this thread itself is the first entry
     * until its own job ends.
     */
    private final BranchList branches_includes_me = new BranchList();
    
    private volatile double my_progress = 0; 
    
    private volatile JobCanceledException jce = null;
    
    private final Runnable r;
    
    private final MaxThreadCounter my_mtc;
    
    private boolean startChildrenInstead = false;
    
    private ReactiveThread(final Runnable r, final CompletionCallback c,final MaxThreadCounter parent_mtc){
        this.r = r;
        this.c = c;
        // Every add() on this counter also increments the parent's counter, so ancestors count all
        // descendants.
        this.my_mtc = createNew(parent_mtc);
        // This thread is its own first branch; completion waits until it and every branch are
        // removed.
        branches_includes_me.add(this);
    }
    
    public void cancel()throws Exception{
        synchronized(this){
            // A second cancel rethrows the exception stored by the first.
            if(jce!=null) throw jce;
            jce = new JobCanceledException();
        }
        
        // Counts this thread as done in the remaining-work sum.
        my_progress = 1;
        
        // Runs the callback on a daemon thread, so cancel does not wait for it.
        Thread th = new Thread("canceled("+getName()+")"){
            @Override public void run(){c.canceled(ReactiveThread.this);}
        }; th.setDaemon(true); th.start();
        
        {
            Exception total=null; ReactiveThread rt;
            final ReactiveThread[] rts = thread_safe_children_includes_me();
            for(int i=0; i<rts.length;++i){ rt = rts[i];
                // This thread is only interrupted, and its runnable must react to that. Branches
                // are canceled recursively.
                try{if(rt.equals(this))rt.interrupt(); 
                else rt.cancel();}catch(Exception ax){
                    // Keeps going after a failure so every branch is canceled; the first error is
                    // thrown with the rest as suppressed.
                    if(total==null) total = ax;
                    else total.addSuppressed(ax); }
            }
            if(total!=null) throw total;
        }
    }
    
    public JobCanceledException getJobCanceledException(){ return jce;  }
    
    private synchronized ReactiveThread[] thread_safe_children_includes_me() {
        return branches_includes_me.toArray();
    }
    
    /**
     * May be called from any thread.
     * The progress is normalized against the number of branches added.
     * @return the combined progress of this thread and its branches.
     */
    public double getProgress(){
        // This thread's own job counts as one more unit when it runs one; at least 1, so a root
        // with no branches reads 1 rather than 0/0.
        double max = Math.max(1, my_mtc.get() + (r==null ? 0 : 1));
        double rem = taskRemaining();
        // Two branches each at 0.5, with the root finished: max=2, rem=1, giving 0.5.
        return (max-rem)/max;
    }
    
    private double taskRemaining(){
        final ReactiveThread[] children_includes_me = thread_safe_children_includes_me();
        double taskRemaining = 1 - my_progress;
        for(int i=0;i<children_includes_me.length;i++){
            // Recursion adds the remaining work of grandchildren too.
            if(children_includes_me[i]!=this) taskRemaining += children_includes_me[i].taskRemaining();
        }
        return taskRemaining;
    }
    
    /**
     * Reports the progress of this thread. Must be called from this thread.
     * 
     * @param progress the new progress; must not be 0 nor lower than the earlier progress
     */
    public void updateProgress(double progress){
        // Also throws once canceled, so a job stops at its next progress report.
        checkThread(); 
        if(progress==0 || progress < my_progress) 
            throw new IllegalStateException("Earlier progress was -> "+my_progress+" you reported-> "+progress);
        // Capped below 1, so only completion or cancel reaches 1.
        if(progress>=1) progress = 0.9999999999;
        
        my_progress = progress;
        
        c.progressed(this);
    }
    
    @Override public synchronized void start() {
        // Kept so a failure in run carries the stack of whoever started it.
        startedBy = new Throwable("Started here");
        // A root from create(c,name,r...) runs nothing; its branches are started instead.
        if(!startChildrenInstead) super.start();
        else{
            for(final ReactiveThread reactiveThread : thread_safe_children_includes_me()){
                reactiveThread.start();
            }
        }
    }
    
    @Override public void run(){
        Exception ax = null;
        // Only Exceptions are caught; an Error skips handleEnd.
        try{r.run();}catch(Exception a){ax=a;}
        // Runs before the rethrow, so a failed job still counts as finished and can fire
        // completed.
        handleEnd();
        
        if(ax!=null) {
            ax.addSuppressed(startedBy);
            throw new RuntimeException(ax);
        }
    }
    
    private void handleEnd(){
        my_progress=1;
        childCompleted(this);
    }
    
    private void childCompleted(final ReactiveThread rt){
        boolean allDead = false;
        // Removal and the empty check share the lock; the callback runs after it is released.
        synchronized(this){
            branches_includes_me.remove(rt);
            if(branches_includes_me.isEmpty()) {
                // A canceled thread never reports completed; cancel already reported canceled.
                if(jce==null)//not canceled
                    allDead = true;
            }
        }
        if(allDead){
            c.completed(this);
        }
    }
    
    public static ReactiveThread create(final Runnable r, final CompletionCallback c){
        return new ReactiveThread(r, c,null);
    }
    
    public static ReactiveThread create(final CompletionCallback c,final String name,final Runnable ...r){
        final ReactiveThread rt  = new ReactiveThread(null, c,null);
        rt.setName(name);
        rt.startChildrenInstead=true;
        for(int i=0;i<r.length;i++){
            // Unsafe variant, since the caller is not this thread and nothing has started yet.
            rt.addBranchUnsafe(r[i], name+"."+i);
        }
        rt.handleEnd(); // the root runs nothing itself, so it is finished right away
        return rt;
    }
    
    public synchronized ReactiveThread addBranch(final Runnable r,final String name){
        // Only this thread may branch, and not after cancel.
        checkThread();
        return addBranchUnsafe(r,name);
    }
    
    private ReactiveThread addBranchUnsafe(final Runnable r,final String name){
        // When a branch ends or is canceled, it is removed here and this thread's progress is
        // reported.
        final ReactiveThread rt = new ReactiveThread(r, new CompletionCallback(){
            @Override public void completed(ReactiveThread rt) {
                ReactiveThread.this.childCompleted(rt);
                progressed(rt);
            }
            @Override public void canceled(ReactiveThread rt) {
                ReactiveThread.this.childCompleted(rt);
                progressed(rt);
            }
            @Override public void progressed(ReactiveThread rt) {
                ReactiveThread.this.c.progressed(ReactiveThread.this);
            }
        },my_mtc);
        rt.setName(getName()+"."+name);
        branches_includes_me.add(rt);
        my_mtc.add();
        return rt;
    }
    
    /**
     * 
     * @return The current instance of reactive thread.
     */
    public static ReactiveThread get(){
        final Thread t = Thread.currentThread();
        if(!(t instanceof ReactiveThread)) 
            throw new IllegalStateException("This is not a reactive thread.");
        return (ReactiveThread) t;
    }
    
    private synchronized void checkThread(){      
        if(Thread.currentThread() != this) 
            throw new IllegalStateException("Calling from thread "+Thread.currentThread()+" "+
                    " not allowed. Call only from "+this);
        if(jce!=null) throw jce;
    }
    
    interface MaxThreadCounter{
        public void add();
        public int get();
    }
    
    /**
     * Counts branches only. For a root with branch A and A with branch B, A's counter is 1 and the
     * root's is 2.
     */
    static MaxThreadCounter createNew(final MaxThreadCounter parent){
        return new MaxThreadCounter(){
            private final AtomicInteger threadCount = new AtomicInteger(0);
            @Override public void add() { 
                threadCount.incrementAndGet();
                if(parent!=null)
                parent.add();
            }
            @Override public int get() { return threadCount.get();  }
        };
    }
    
}
