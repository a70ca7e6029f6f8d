/*
 * Empty marker type with no data; only its type tells it apart.
 */
package net.solnemex.SolneMex.Events.Application;

public class CleanupBackstackRequestedEvent {
}
