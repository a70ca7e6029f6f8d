package net.solnemex.SolneMex.Exceptions;

/**
 * Checked exception with only a message, so callers must catch or declare it.
 */
public class SynchronizerException extends Exception {

    public SynchronizerException(String message) {
        super(message);
    }
}
