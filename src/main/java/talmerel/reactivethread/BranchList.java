/*
 * Keeps ReactiveThread entries in insertion order on a LinkedList and returns its add and remove
 * results; remove drops the first equal entry.
 */
package talmerel.reactivethread;

import java.util.LinkedList;

public class BranchList{
    
    private final LinkedList<ReactiveThread> l = new LinkedList();
    
    boolean add(final ReactiveThread e) { 
        boolean rt = l.add(e); updateMax();
        return rt;
    }
    boolean remove(final Object o) {
        boolean rt = l.remove(o); updateMax();
        return rt;
    }
    /**
     * Returns a new array copy, so later list changes don't touch it.
     */
    ReactiveThread[] toArray(){return l.toArray(new ReactiveThread[l.size()]);}
    
    boolean isEmpty() { return l.isEmpty(); }
    
    private void updateMax(){
    }
    
    int length(){ return l.size(); }
}
