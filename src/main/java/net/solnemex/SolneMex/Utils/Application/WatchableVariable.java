/*
 * Wraps a single value and calls one registered listener with the new value each time set() runs.
 * get() returns the current value without notifying.
 */
package net.solnemex.SolneMex.Utils.Application;

import net.solnemex.SolneMex.Interfaces.VariableChangedListener;

public class WatchableVariable {

    private Object variable;
    private VariableChangedListener variableChangedListener;

    public WatchableVariable(Object var) {
        this.variable = var;
    }

    public void setVariableChangedListener(VariableChangedListener listener) {
        variableChangedListener = listener;
    }

    public Object get() {
        return this.variable;
    }

    public void set(Object var) {
        this.variable = var;
        // Called without a null check, so a listener must be registered before the first set().
        variableChangedListener.onVariableChanged(var);
    }

}
