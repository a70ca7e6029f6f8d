package net.solnemex.SolneMex.Interfaces;

/**
 * Told each new value of a watched variable.
 */
public interface VariableChangedListener {
    void onVariableChanged(Object newValue);
}
