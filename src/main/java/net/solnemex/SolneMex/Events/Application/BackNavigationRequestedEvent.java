/*
 * Empty marker type with no fields; its type alone signals a back-navigation request.
 */
package net.solnemex.SolneMex.Events.Application;

public class BackNavigationRequestedEvent {
}
