/*
 * Unchecked exception marking a canceled ReactiveThread job.
 */
package talmerel.reactivethread;

public class JobCanceledException extends IllegalStateException{

}
