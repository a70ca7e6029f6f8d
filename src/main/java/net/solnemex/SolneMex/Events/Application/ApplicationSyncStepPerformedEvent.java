package net.solnemex.SolneMex.Events.Application;

import net.solnemex.SolneMex.Models.ApplicationSyncStatus;

/**
 * A step of a sync; PROGRESS_STEP carries the share done, in (0, 1], as its double value.
 */
public class ApplicationSyncStepPerformedEvent {
    private ApplicationSyncStatus status;
    private double doubleData = 0;

    public ApplicationSyncStepPerformedEvent(ApplicationSyncStatus status) {
        this.status = status;
    }

    public ApplicationSyncStatus getStatus() {
        return status;
    }

    public double getDoubleData() {
        return doubleData;
    }

    public void setDoubleData(double doubleData) {
        this.doubleData = doubleData;
    }
}
