package net.solnemex.SolneMex.Events.User;

/**
 * Holds one Boolean success flag, set by the constructor and read through getSuccess.
 */
public class FileUploadCompletedEvent {
    private Boolean success;

    public FileUploadCompletedEvent(Boolean success) {
        this.success = success;
    }

    public Boolean getSuccess() {
        return success;
    }
}
