package net.solnemex.SolneMex.Advertising;

import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;

/**
 * Advertising support class; which contains utility functions for the Advertising module.
 */
public class AdvertisingSupport
{
	/**
	 * Obtains the appropriate image for display on the current device based on its screen density.
	 *
	 * @param ad Banner from which image to be shown is fetched from.
	 */
	static String getBannerImageForDisplay(Banner ad)
	{
		String imageDisplay;
		// Needs MainActivity.mainActivity to be set before any ad image is chosen.
		DisplayMetrics displayMetrics = MainActivity.mainActivity.getResources().getDisplayMetrics();

		// Only exact bucket values match. Intermediate densities such as 420 or 560 dpi fall to
		// the default and get the hdpi image.
		switch (displayMetrics.densityDpi)
		{
			// Low density reuses the mdpi image, since no ldpi variant exists.
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_LOW:
				imageDisplay = ad.getBanner_mdpi();
				break;
			case DisplayMetrics.DENSITY_HIGH:
				imageDisplay = ad.getBanner_hdpi();
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				imageDisplay = ad.getBanner_xhdpi();
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				imageDisplay = ad.getBanner_xxhdpi();
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				imageDisplay = ad.getBanner_xxxhdpi();
				break;
			// Any density without a case, tv (213) included, uses the hdpi image.
			default:
				imageDisplay = ad.getBanner_hdpi();
		}

		return imageDisplay;
	}

	/**
	 * Obtains the appropriate image for display on the current device based on its screen density.
	 *
	 * @param ad Interstitial from which image to be shown is fetched from.
	 */
	public static String getInterstitialImageForDisplay(Interstitial ad)
	{
		// A null interstitial gives an empty string instead of throwing. The banner and smart
		// banner versions have no such guard.
		if (ad == null)
			return "";

		String imageDisplay;
		DisplayMetrics displayMetrics = MainActivity.mainActivity.getResources().getDisplayMetrics();

		switch (displayMetrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_LOW:
				imageDisplay = ad.getInterstitial_mdpi();
				break;
			case DisplayMetrics.DENSITY_HIGH:
				imageDisplay = ad.getInterstitial_hdpi();
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				imageDisplay = ad.getInterstitial_xhdpi();
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				imageDisplay = ad.getInterstitial_xxhdpi();
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				imageDisplay = ad.getInterstitial_xxxhdpi();
				break;
			default:
				imageDisplay = ad.getInterstitial_hdpi();
		}

		return imageDisplay;
	}

	/**
	 * Obtains the appropriate image for display on the current device based on its screen density.
	 *
	 * @param ad SmartBanner from which image to be shown is fetched from.
	 */
	public static String getSmartBannerImageForDisplay(SmartBanner ad)
	{
		String imageDisplay;
		DisplayMetrics displayMetrics = MainActivity.mainActivity.getResources().getDisplayMetrics();

		switch (displayMetrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_LOW:
				imageDisplay = ad.getSmartBanner_mdpi();
				break;
			case DisplayMetrics.DENSITY_HIGH:
				imageDisplay = ad.getSmartBanner_hdpi();
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				imageDisplay = ad.getSmartBanner_xhdpi();
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				imageDisplay = ad.getSmartBanner_xxhdpi();
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				imageDisplay = ad.getSmartBanner_xxxhdpi();
				break;
			default:
				imageDisplay = ad.getSmartBanner_hdpi();
		}

		return imageDisplay;
	}

	public static void launchBrowserActivity(String url)
	{
		// The link is opened by whichever installed app handles ACTION_VIEW for that URI, so it
		// must be a URI some app can open.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		MainActivity.mainActivity.startActivity(intent);
	}
}
