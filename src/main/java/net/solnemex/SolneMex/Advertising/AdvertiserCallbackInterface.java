/*
 * Receives the outcome of an ad load: the banner when one arrived, otherwise the smart banner
 * list.
 */
package net.solnemex.SolneMex.Advertising;

import java.util.List;

import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;

public interface AdvertiserCallbackInterface
{
	void onCompletionWithBanner(Banner banner);
	void onCompletionWithSmartBanners(List<SmartBanner> smartBanners);
}
