/*
 * Notifications a ReactiveThread sends when it completes, is canceled or reports progress, each
 * passing the thread concerned.
 */
package talmerel.reactivethread;

public interface CompletionCallback {
    /**
     * No-op instance for callers wanting no notifications.
     */
    public final static CompletionCallback DUMMY = new CompletionCallback() {

        @Override public void completed(ReactiveThread rt) {}
        @Override public void canceled(ReactiveThread rt) {}
        @Override public void progressed(ReactiveThread rt) { }
    };
    
    public void completed(ReactiveThread rt);
    public void canceled(ReactiveThread rt);
    
    public void progressed(ReactiveThread rt);
}
