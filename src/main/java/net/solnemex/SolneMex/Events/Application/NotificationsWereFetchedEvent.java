/*
 * Carries only the Boolean status of a notifications fetch; no fetched data comes with it.
 */
package net.solnemex.SolneMex.Events.Application;

public class NotificationsWereFetchedEvent {

    private Boolean status;

    public NotificationsWereFetchedEvent(Boolean status){
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }
}
