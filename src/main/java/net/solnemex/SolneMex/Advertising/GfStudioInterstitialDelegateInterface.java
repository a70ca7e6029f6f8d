/*
 * Declares one callback, onDismiss, that an implementer receives notifications through.
 */
package net.solnemex.SolneMex.Advertising;

public interface GfStudioInterstitialDelegateInterface
{
	void onDismiss();
}
