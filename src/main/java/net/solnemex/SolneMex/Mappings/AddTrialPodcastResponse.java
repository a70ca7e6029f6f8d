/*
 * Typed BaseResponse envelope whose data field holds a single Podcast.
 */
package net.solnemex.SolneMex.Mappings;

import net.solnemex.SolneMex.Models.Podcast;

public class AddTrialPodcastResponse extends BaseResponse<Podcast> {
}
