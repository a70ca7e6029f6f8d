/*
 * Empty marker type with no fields; its type alone conveys an unauthorized response.
 */
package net.solnemex.SolneMex.Events.Authentication;

public class UnauthorizedResponseReceivedEvent {

}
