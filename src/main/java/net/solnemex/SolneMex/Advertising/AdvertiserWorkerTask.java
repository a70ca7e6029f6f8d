/*
 * Fetches an Ad off the main thread through AdvertisingNetworkManager and hands the result to a
 * response delegate on the UI thread, using AsyncTask's doInBackground followed by onPostExecute.
 */
package net.solnemex.SolneMex.Advertising;

import android.os.AsyncTask;

import net.solnemex.SolneMex.Advertising.Models.Ad;
import net.solnemex.SolneMex.Advertising.Networking.AdvertiserAsyncResponseInterface;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;

public class AdvertiserWorkerTask extends AsyncTask<Void, Void, Ad>
{
	private AdvertiserAsyncResponseInterface delegate = null;
	private String view;
	private int cityId;
	private Boolean usePromoEndpoint;

	AdvertiserWorkerTask(String view, int cityId, Boolean usePromoEndpoint, AdvertiserAsyncResponseInterface delegate)
	{
		this.view = view;
		this.cityId = cityId;
		this.usePromoEndpoint = usePromoEndpoint;
		this.delegate = delegate;
	}

	@Override
	protected Ad doInBackground(Void... params)
	{
		AdvertisingNetworkManager networkManager = new AdvertisingNetworkManager();
		// View, city id and promo flag go through unchanged; Advertiser passes -1 as the city id
		// for view-based requests.
		return networkManager.fetchAds(this.view, this.cityId, this.usePromoEndpoint);
	}

	/**
	 * AsyncTask skips this after cancel(), which Advertiser.with calls on the previous task.
	 */
	@Override
	protected void onPostExecute(Ad result)
	{
		delegate.processFinish(result);
	}
}
