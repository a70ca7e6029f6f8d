/*
 * Wraps a list of interstitials; no constructor or setter fills it, so it stays null unless set
 * reflectively.
 */
package net.solnemex.SolneMex.Advertising.Events;

import java.util.List;

import net.solnemex.SolneMex.Advertising.Models.Interstitial;

public class InterstitialsResponse
{
	private List<Interstitial> interstitial;

	public List<Interstitial> getInterstitials()
	{
		return this.interstitial;
	}
}
