package net.solnemex.SolneMex.Advertising.Events;

import java.util.List;

import net.solnemex.SolneMex.Advertising.Models.Interstitial;

/**
 * Event fired when interstitials for cities are fetched from backend.
 */
public class InterstitialsForCitiesWereFetchedEvent
{
	private List<Interstitial> interstitials;

	/**
	 * The list is stored as given, not copied, and may be null.
	 */
	public InterstitialsForCitiesWereFetchedEvent(List<Interstitial> interstitials)
	{
		this.interstitials = interstitials;
	}

	public List<Interstitial> getInterstitials()
	{
		return this.interstitials;
	}
}
