/*
 * Constants naming the stages of a sync, from downloading and parsing a feed to installing cities,
 * locations and podcasts, plus a generic progress step.
 */
package net.solnemex.SolneMex.Models;

public enum ApplicationSyncStatus
{
    DOWNLOADING_FEED,
    DOWNLOADED_FEED,
    PARSED_FEED,
    INSTALLING_CITIES,
    INSTALLING_LOCATIONS,
    INSTALLING_PODCASTS,
    PROGRESS_STEP
}
