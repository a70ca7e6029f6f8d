/*
 * Empty marker type; receiving an instance is the whole signal that a sync completed.
 */
package net.solnemex.SolneMex.Events.Application;

public class SyncWasCompletedEvent {
}
