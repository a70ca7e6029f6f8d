/*
 * Callback that receives an Ad once an asynchronous load finishes.
 */
package net.solnemex.SolneMex.Advertising.Networking;

import net.solnemex.SolneMex.Advertising.Models.Ad;

/**
 * Process ad asynchronously
 */

public interface AdvertiserAsyncResponseInterface {
    void processFinish(Ad ad);
}
