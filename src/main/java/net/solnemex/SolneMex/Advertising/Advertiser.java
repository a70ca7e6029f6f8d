package net.solnemex.SolneMex.Advertising;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Models.Ad;
import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;
import net.solnemex.SolneMex.Advertising.Networking.AdvertiserAsyncResponseInterface;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Events.Advertising.BannerWasClickedEvent;
import net.solnemex.SolneMex.Utils.Application.Support;

import org.greenrobot.eventbus.EventBus;

/**
 * An advertising provider which supports Banners and Interstitials.
 */
public class Advertiser
{
	/**
	 * One shared instance backs every call, so only one banner view, delegate and worker task are
	 * live at a time.
	 */
	public static final Advertiser instance = new Advertiser();

	// reference to the ImageView showing the currently loaded Banner ad
	private WeakReference<ImageView> imgBanner;
	private net.solnemex.SolneMex.Advertising.AdvertiserCallbackInterface delegate;
	private AdvertiserWorkerTask workerTask;
	private Interstitial currentInterstitial = null;

	@SuppressWarnings("unused")
	public static Advertiser with(ImageView imageView)
	{
		// Cancelling the earlier task keeps its onPostExecute from running, so a late result
		// cannot land in the new view.
		if (instance.workerTask != null)
			instance.workerTask.cancel(true);

		instance.imgBanner = new WeakReference<>(imageView);
		// The delegate is cleared on each with() call, so withCallbackDelegate must be chained
		// after it or no callback fires.
		instance.delegate = null;

		return instance;
	}

	@SuppressWarnings("unused")
	public Advertiser withCallbackDelegate(net.solnemex.SolneMex.Advertising.AdvertiserCallbackInterface callbackInterface)
	{
		instance.delegate = callbackInterface;

		return instance;
	}

	/**
	 * Loads ads for the given view from the backend asynchronously and dispatch it to the UI thread.
	 *
	 * @param view Name of the view for which the banner ad is requested.
	 */
	public void init(String view)
	{
		// A city id of -1 means no city; the normal endpoint is used.
		_init(view, -1, false);
	}

	public void initWithCity(int city_id)
	{
		// City requests send an empty view name.
		_init("", city_id, false);
	}

	public void initPromo(String view)
	{
		_init(view, -1, true);
	}

	private void _init(String view, int city_id, Boolean usePromoEndpoint)
	{
		// This is cleared before the connectivity check, so when offline hasInterstitial() turns
		// false and no earlier interstitial is shown.
		currentInterstitial = null;

		if (!Support.isConnected())
			return;

		workerTask = new AdvertiserWorkerTask(view, city_id, usePromoEndpoint, new AdvertiserAsyncResponseInterface()
			{
				@Override
				public void processFinish(final Ad output)
				{
					// Held weakly, so a collected view skips the banner but still records the
					// interstitial and calls the delegate.
					final ImageView bannerImage = imgBanner.get();

					if (bannerImage != null && output != null && output.getBanner() != null)
					{
						// The image is loaded at its own size with no memory or disk cache, so
						// every call fetches it again.
						RequestOptions requestOptions = new RequestOptions()
							.override(Target.SIZE_ORIGINAL)
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE);

						Glide.with(MainActivity.mainActivity)
							.load(AdvertisingSupport.getBannerImageForDisplay(output.getBanner()))
							.apply(requestOptions)
							.listener(new RequestListener<Drawable>()
									  {
										  @Override
										  public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
										  {
											  // Returning false lets Glide run its normal failure
											  // handling; visibility and the click listener stay
											  // as they were.
											  return false;
										  }

										  @Override
										  public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
										  {
											  // The view is made visible and clickable only once
											  // the image is ready.
											  bannerImage.setVisibility(View.VISIBLE);

											  bannerImage.setOnClickListener(new View.OnClickListener()
												  {
													  @Override
													  public void onClick(View view)
													  {
														  performClickOnBanner(output.getBanner());
														  EventBus.getDefault().post(new BannerWasClickedEvent(output.getBanner()));
													  }
												  });

											  // Returning false lets Glide put the drawable into
											  // the view.
											  return false;
										  }
									  }
							)
							.into(bannerImage);
					}

					if (output != null && output.getInterstitial() != null)
						currentInterstitial = output.getInterstitial();

					// A null result calls no delegate method. A banner wins over smart banners,
					// and the smart banner list may be null.
					if (output != null && delegate != null)
						if (output.getBanner() != null)
							delegate.onCompletionWithBanner(output.getBanner());
						else
							delegate.onCompletionWithSmartBanners(output.getSmartBanners());
				}
			});

		workerTask.execute();
	}

	/**
	 * Checks if the view has an available Interstitial ad which should be shown.
	 */
	public static Boolean hasInterstitial()
	{
		return instance.currentInterstitial != null;
	}

	/**
	 * Returns the available Interstitial for the current view.
	 */
	public static Interstitial getInterstitial()
	{
		return instance.currentInterstitial;
	}

	/**
	 * Notifies the click to backend for the tracker
	 *
	 * @param trackerId Tracker ID of the ad to be notified to
	 */
	private static void notifyClickToBackend(int trackerId)
	{
		AdvertisingNetworkManager networkManager = new AdvertisingNetworkManager();
		networkManager.notifyAdClick(trackerId);
	}

	/**
	 * Triggers the click on a Banner (open link and notifies the tracker)
	 *
	 * @param banner Banner to be clicked
	 */
	private static void performClickOnBanner(Banner banner)
	{
		// A null or empty link neither opens a browser nor reports a click.
		if (banner.getLink() != null && !banner.getLink().equals(""))
		{
			AdvertisingSupport.launchBrowserActivity(banner.getLink());
			notifyClickToBackend(banner.getTrackerId());
		}
	}

	/**
	 * Triggers the click on an Interstitial (open link and notifies the tracker)
	 *
	 * @param interstitial Interstitial to be clicked
	 */
	public static void performClickOnInterstitial(Interstitial interstitial)
	{
		// Unlike the banner paths, there is no link check here.
		AdvertisingSupport.launchBrowserActivity(interstitial.getLink());
		notifyClickToBackend(interstitial.getTrackerId());
	}

	/**
	 * Triggers the click on a SmartBanner (open link and notifies the tracker)
	 *
	 * @param smartBanner SmartBanner to be clicked
	 */
	public static void performClickOnSmartBanner(SmartBanner smartBanner)
	{
		if (smartBanner.getLink() != null && !smartBanner.getLink().equals(""))
		{
			AdvertisingSupport.launchBrowserActivity(smartBanner.getLink());
			notifyClickToBackend(smartBanner.getTrackerId());
		}
	}

	/**
	 * Triggers the click on a SmartBanner without firing the notification to the backend (open link only)
	 *
	 * @param smartBanner SmartBanner to be clicked
	 */
	public static void performClickOnSmartBannerWithoutNotification(SmartBanner smartBanner)
	{
		if (smartBanner.getLink() != null && !smartBanner.getLink().equals(""))
			AdvertisingSupport.launchBrowserActivity(smartBanner.getLink());
	}
}
