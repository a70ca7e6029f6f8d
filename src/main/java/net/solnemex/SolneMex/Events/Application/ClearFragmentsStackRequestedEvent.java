/*
 * Empty marker type with no fields; its type alone carries the request.
 */
package net.solnemex.SolneMex.Events.Application;

public class ClearFragmentsStackRequestedEvent {
}
