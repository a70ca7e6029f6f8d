package net.solnemex.SolneMex.Interfaces;

/**
 * Told when the move of old downloads into the app's own storage has ended.
 */
public interface MigrateDataToScopedStorageDelegate {
    void dataMigrationToScopedStorageCompleted(Boolean success);
}
