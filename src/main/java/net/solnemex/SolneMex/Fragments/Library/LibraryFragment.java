/*
 * Shows the podcasts the user has downloaded for one city as a list of locations, mixed with image
 * or video smart banners, and lets the user delete them all. onResume rebuilds the list from local
 * repositories through calculateAvailableLocations and, on the first resume while online, asks the
 * network for the city's locations. The CityLocationsWereFetched event may load smart banners, and
 * each load rebuilds the list again. A child-attach listener sends impressions for image banners
 * and plays video banners through one shared ExoPlayer. Checkout reads the in-app purchase history
 * to decide whether to show a days-left label.
 */
package net.solnemex.SolneMex.Fragments.Library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.LibraryLocationsAdapter;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.AdvertiserCallbackInterface;
import net.solnemex.SolneMex.Advertising.Events.TrackerIdWasFetchedEvent;
import net.solnemex.SolneMex.Advertising.Models.Banner;
import net.solnemex.SolneMex.Advertising.Models.SmartBanner;
import net.solnemex.SolneMex.Advertising.Networking.AdvertisingNetworkManager;
import net.solnemex.SolneMex.Events.City.CityLocationsWereFetched;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.LocationItem;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Repositories.LocationRepository;
import net.solnemex.SolneMex.Repositories.PodcastRepository;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Services.WasteBurner;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Sharer;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.CityNetworkManager;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;
import net.solnemex.SolneMex.Utils.Application.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.UiCheckout;

public class LibraryFragment extends Fragment {

	private TextView lblEmptyLibrary;
	private TextView txtTotalSize;
	private TextView txtCityName;
	/**
	 * Must be set by the caller before onCreateView runs on a fresh instance, or restored from the
	 * saved state under the key "city"; almost every method dereferences it.
	 */
	public City city;
	private TextView txtPurchaseTimeLeft;

	private ImageView deleteButton;

	private RecyclerView locationsRecyclerView;
	private LinearLayoutManager recyclerViewLayoutManager;
	private ProgressBar locationsFragmentProgressBar;
	private List<Location> locations;
	private List<Podcast> podcasts;
	/**
	 * The flat list the adapter shows: each location is followed by the banners whose location id
	 * matches it. RecyclerView positions index straight into this list.
	 */
	private List<LocationItem> adapterItems;
	private List<SmartBanner> smartBanners;
	private ImageView imgBannerContainer;

	/**
	 * One player is shared by all video banner rows. Attaching a new video row releases this
	 * player and builds a fresh one, so only the most recently attached video plays.
	 */
	private SimpleExoPlayer exoPlayer;
	private MediaSource videoMediaSource;

	private UiCheckout mCheckout;
	private Purchase purchase;
	private Purchase subscription;
	/**
	 * Set only for paid cities, in verifyPurchaseStatus. For free cities it stays empty and the
	 * purchase history is never queried.
	 */
	private String cityPurchaseSKU;

	/**
	 * Set by the locations-fetched event so that later resumes skip the network request for the
	 * city's locations.
	 */
	private Boolean locationDetailsAlreadyFetched = false;

	private LibraryLocationsAdapter locationsAdapter;

	/**
	 * Ad ids with an impression request in flight. Rows re-attach while scrolling, so this stops
	 * duplicate requests; an id is removed when its TrackerIdWasFetchedEvent arrives, whether or
	 * not it succeeded.
	 */
	private ArrayList<Integer> fetchingTrackerIds = new ArrayList<>();

	public static LibraryFragment newInstance() {
		return new LibraryFragment();
	}

	public LibraryFragment() {
		exoPlayer = null;
		cityPurchaseSKU = "";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_library, container, false);

		setHasOptionsMenu(true);

		Support.notifyBugsnag("LibraryFragment", "LibraryFragment loaded");

		lblEmptyLibrary = v.findViewById(R.id.lblEmptyLibrary);
		txtCityName = v.findViewById(R.id.txtCityName);
		txtTotalSize = v.findViewById(R.id.txtTotalSize);
		deleteButton = v.findViewById(R.id.downloadDeleteAllButton);

		locationsFragmentProgressBar = v.findViewById(R.id.locationsFragmentProgressBar);
		imgBannerContainer = v.findViewById(R.id.imgBannerContainer);

		txtPurchaseTimeLeft = v.findViewById(R.id.txtPurchaseTimeLeft);

		locationsRecyclerView = v.findViewById(R.id.libraryFragmentRecyclerView);

		locationsRecyclerView.setHasFixedSize(true);

		// A restored city replaces whatever the caller set; with neither, the city.getName call
		// below throws.
		if (savedInstanceState!= null) {
			city = savedInstanceState.getParcelable("city");
		}

		// Add the city name to the correspondent view.
		txtCityName.setText(city.getName());
		txtCityName.setSelected(true);

		locationsRecyclerView.setNestedScrollingEnabled(false);

		// Use a linear layout manager
		recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
		recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
		locationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);


		// Rows are told apart by the views they contain: an image banner view marks an image
		// banner, and a player view marks a video banner.
		locationsRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {

				//Check if this view is an Advertising Banner
				ImageView locationSmartBanner = view.findViewById(R.id.locationItemSmartBannerImage);

				if (locationSmartBanner != null) {

					// Get the attached item
					int position = locationsRecyclerView.getChildAdapterPosition(view);

					try {

						LocationItem curLoc = adapterItems.get(position);


						SmartBanner smartBanner = curLoc.getSmartBanner();
						if (smartBanner != null) {

							// A tracker id of zero or less means the impression has not been
							// recorded yet. The id arrives later through
							// onTrackerIdWasFetchedEvent, which writes it into this same banner
							// object.
							if (smartBanner.getTrackerId()<=0) {
								fetchTrackerIdFor(smartBanner.getId());
							}

						}
					} catch (Exception e) {
						//
					}
				} else {

					PlayerView exoVideoPlayer = view.findViewById(R.id.player_view);
					if (exoVideoPlayer != null) {

						// Get the attached item
						int position = locationsRecyclerView.getChildAdapterPosition(view);

						try {

							LocationItem curLoc = adapterItems.get(position);

							SmartBanner smartBanner = curLoc.getSmartBanner();
							if (smartBanner != null) {

								// A new data source and media source are built on every attach, so
								// the same video re-attaching is prepared again from its URI.
								DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

								DefaultDataSourceFactory dataSourceFactory =
										new DefaultDataSourceFactory(MainActivity.mainActivity,
												Util.getUserAgent(MainActivity.mainActivity, "SolneMex"),
												bandwidthMeter);

								videoMediaSource = new ExtractorMediaSource.Factory(
										dataSourceFactory).createMediaSource(Uri.parse(smartBanner.getVideo()));


								// Releasing before replacing keeps a single live player. A video
								// row still on screen that holds the old player stops playing.
								if (exoPlayer != null) {

									exoPlayer.release();

								}

								exoPlayer = getExoPlayer();


								exoPlayer.prepare(videoMediaSource);

								exoPlayer.setPlayWhenReady(true);

								exoVideoPlayer.setPlayer(exoPlayer);


							}
						} catch (Exception e) {
							//
						}
					}

				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {

				PlayerView exoVideoPlayer = view.findViewById(R.id.player_view);
				// Playback stops only if the detaching row holds the current shared player, so a
				// row that already lost the player to a newer video leaves that video playing.
				if (exoVideoPlayer != null && exoVideoPlayer.getPlayer() == exoPlayer) {

					if (exoPlayer != null) {
						exoPlayer.stop();
					}

					if (videoMediaSource != null) {
						videoMediaSource.releaseSource();
					}
				}
			}
		});

		return v;
	}

	/**
	 * Runs on every resume. mCheckout was started in onAttach, and whenReady defers the loader
	 * until billing is connected.
	 */
	private void verifyPurchaseStatus() {
		if (!city.isFree()) {

			// For example, city id 42 gives "sku_solnemex_city_42". Free cities skip the billing
			// check entirely.
			cityPurchaseSKU = "sku_solnemex_city_" + city.getId();

			mCheckout.whenReady(new PurchaseHistoryLoader());
		}
	}

	/**
	 * Reached only from PurchaseHistoryLoader when a subscription is valid. The label shows only
	 * when the list has at least one item; otherwise it keeps whatever visibility it had.
	 */
	private void displayDaysLeftLabel() {

		int daysLeft = 1095;// 1095 days (3 years) when there is no subscription.

		if (subscription != null) {

			daysLeft = Support.getSubscriptionRemainingDays(subscription);

		}

		if (adapterItems.size() > 0) {
			txtPurchaseTimeLeft.setText(getString(R.string.purchase_time_left, daysLeft));
			txtPurchaseTimeLeft.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * The UI checkout is bound to this fragment for the whole attachment: started here and stopped
	 * in onDestroy.
	 */
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		final Activity activity = (Activity) context;
		final Billing billing = MainApplication.get(activity).getBilling();
		mCheckout = Checkout.forUi(new IAPIntentStarter(this), this, billing);
		mCheckout.start();

	}

	/**
	 * Builds a new player with adaptive track selection on every call; the caller owns it and must
	 * release it, as the attach listener and onDestroy do.
	 */
	private SimpleExoPlayer getExoPlayer() {

		// Create a default TrackSelector
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		TrackSelection.Factory videoTrackSelectionFactory =
				new AdaptiveTrackSelection.Factory(bandwidthMeter);

		DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

		return ExoPlayerFactory.newSimpleInstance(MainActivity.mainActivity, trackSelector);
	}

	/**
	 * Example: the first attach of banner 7 records 7 and sends the impression. A re-attach before
	 * the event returns does nothing. Once the event removes 7, a later attach whose tracker id is
	 * still zero or less sends again.
	 */
	private void fetchTrackerIdFor(int adid) {

		// Skip ads whose tracker id is already being fetched.
		if (fetchingTrackerIds.contains(adid)) {
			return;
		}

		fetchingTrackerIds.add(adid);
		new AdvertisingNetworkManager().notifyAdImpression("view_locations", adid);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item exists only when the city has a non-empty share link, so
		// onOptionsItemSelected can only receive it in that case.
		if (!city.getShareLink().equals("")) {

			inflater.inflate(R.menu.share, menu);

			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
			case R.id.shareMenuButton:
				Sharer.presentSharePickerForCity(city.getName(), city.getId(), city.getShareLink());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the list from local storage in this order: the current user's downloaded podcasts,
	 * then this city's locations for those podcasts. An empty result at either step shows the
	 * empty library. Banners are inserted only after smartBanners has been loaded and every
	 * podcast of the city is downloaded. Every path ends with setProgressBarVisibility(false).
	 */
	private void calculateAvailableLocations(Boolean isDownloadingCase) {

		UserDownloadRepository usDB = new UserDownloadRepository();

		if (usDB.hasDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId())) { //Check if there are downloaded POIs

			podcasts = usDB.getDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId(), false, true);
			if ((podcasts == null) || (podcasts.size() == 0)) {
				showEmptyLibrary();
			} else {
				LocationRepository locDB = new LocationRepository();
				locations = locDB.getAllLocationsByPodcastSetAndCity(podcasts, city.getId());

				if ((locations == null) || (locations.size() == 0)) {
					showEmptyLibrary();
				} else {


					calculateCitySize(isDownloadingCase);


					setupDeleteButton();
					lblEmptyLibrary.setVisibility(View.GONE);
					locationsRecyclerView.setVisibility(View.VISIBLE);
					txtCityName.setVisibility(View.VISIBLE);
					txtTotalSize.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					PodcastRepository podDB = new PodcastRepository();
					Boolean hasDownloadedAllPodcasts =
							podDB.hasDownloadedAllPodcastsForCity(city.getId());

					adapterItems = new ArrayList<>();

					for (Location location : locations) {

						// Example: with locations A and B, an image banner for A and a video
						// banner for B, the list becomes A, image banner, B, video banner. Banners
						// with any other format are skipped.
						adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_LOCATION, location, null, false, true, 0.00, 0.00));

						if (smartBanners != null) {

							if (hasDownloadedAllPodcasts) {

								for (SmartBanner banner : smartBanners) {

									if (banner.getLocationId() == location.getId()) {

										if (banner.getBannerFormat().equals("image")) {
											adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_SMART_BANNER_IMAGE, null, banner, false, false, 0.00, 0.00));
										} else if (banner.getBannerFormat().equals("video")) {
											adapterItems.add(new LocationItem(Settings.LOCATION_ITEM_TYPE_SMART_BANNER_VIDEO, null, banner, false, false, 0.00, 0.00));
										}
									}
								}
							}
						}
					}

					// Specify an adapter passing the Data
					try {
						// A fresh adapter is built on the new lists on every rebuild. The catch
						// keeps a failure here from interrupting the progress bar update below.
						locationsAdapter = new LibraryLocationsAdapter(adapterItems, podcasts, Glide.with(this));
						locationsRecyclerView.swapAdapter(locationsAdapter, false);
						locationsAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		} else {
			showEmptyLibrary();
		}

		setProgressBarVisibility(false);
	}

	/**
	 * Clearing the adapter stops the hidden RecyclerView from holding rows, and their players,
	 * built from the previous data.
	 */
	private void showEmptyLibrary() {

		// Show the empty LibraryFragment message and hide other objects.
		lblEmptyLibrary.setVisibility(View.VISIBLE);
		locationsRecyclerView.setVisibility(View.GONE);
		locationsRecyclerView.setAdapter(null);
		txtCityName.setVisibility(View.GONE);
		txtTotalSize.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);

		txtPurchaseTimeLeft.setVisibility(View.GONE);

		locationsFragmentProgressBar.setVisibility(View.GONE);
	}

	// Set up the button to delete all the downloaded audios from the city.
	private void setupDeleteButton(){
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Support.notifyBugsnag("User", "tap on remove downloads button");

				new AlertDialog.Builder(MainActivity.mainActivity)
						.setTitle(getString(R.string.remove_all_podcasts_title))
						.setMessage(getString(R.string.remove_all_podcasts_message))
						.setPositiveButton(getString(R.string.remove_all_podcasts_accept), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								Support.notifyBugsnag("User", "agree to remove everything");

								Support.notifyEventToFirebase("download_delete");

								UserDownloadRepository usDB = new UserDownloadRepository();
								List<Podcast> deletedPodcasts = new ArrayList<>();
								// Podcasts are matched by location id, so only podcasts for
								// locations in the current list are reported.
								for (Location location : locations) {

									usDB.removePodcastsForLocationBlind(location.getId());

									for (Podcast podcast : podcasts) {
										if (podcast.getLocationId() == location.getId()) {
											deletedPodcasts.add(podcast);
										}
									}
								}

								new UserNetworkManager().notifyPodcastsDeletion(deletedPodcasts);

								Intent intent = new Intent(MainActivity.mainActivity, WasteBurner.class);
								MainActivity.mainActivity.startService(intent);

								calculateAvailableLocations(true);

							}
						})
						.setNegativeButton(getString(R.string.remove_all_podcasts_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// do nothing
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}
		});
	}

	private void setProgressBarVisibility(Boolean visible) {
		if (visible) {
			locationsFragmentProgressBar.setVisibility(View.VISIBLE);
			locationsRecyclerView.setVisibility(View.GONE);
		} else {
			locationsFragmentProgressBar.setVisibility(View.GONE);
			locationsRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	// Method that calculates the size of the city.
	private void calculateCitySize(Boolean isDownloadingCase) {
		if (isDownloadingCase) {

			CityDownloadSizeWorkerTask.AsyncResponse caller = new CityDownloadSizeWorkerTask.AsyncResponse() {

				@Override
				public void processFinish(Boolean isSuccess, int citySize) {

				}
			};

			CityDownloadSizeWorkerTask downloadCityFilesService = new CityDownloadSizeWorkerTask(city.getId(),
					getActivity(),
					txtTotalSize,
					caller);

			downloadCityFilesService.execute();
		}
	}


	/**
	 * The isRegistered guard matters because EventBus throws when the same subscriber registers
	 * twice.
	 */
	@Override public void onStart() {
		super.onStart();

		// Register to receive the application wide events.
		// The events will be received on the public methods that have the @Subscribe annotation.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Support.notifyBugsnag("LibraryFragment", "onResume()");

		Support.notifyScreenToFirebase("library");

		Support.notifyTUNEContentView("Library", city.getName());

		// Every branch rebuilds from local data at once so the list appears without waiting. Only
		// the first resume while online also requests the city locations, and their event triggers
		// another rebuild.
		if (!locationDetailsAlreadyFetched) {
			if (Support.isConnected()) {
				calculateAvailableLocations(true);
				// Update the list of all the active POIs.
				CityNetworkManager cityNetworkService = new CityNetworkManager();
				cityNetworkService.fetchCityLocations(city.getId());
			} else {
				calculateAvailableLocations(true);
			}
		} else {
			calculateAvailableLocations(true);
		}

		verifyPurchaseStatus();
	}

	/**
	 * Playback is stopped here but the player is released only in onDestroy, so a restart can
	 * prepare the same player again.
	 */
	@Override
	public void onStop() {
		// Unregister for "all" event types

		EventBus.getDefault().unregister(this);

		if (exoPlayer != null) {
			exoPlayer.stop();
		}

		if (videoMediaSource != null) {
			videoMediaSource.releaseSource();
		}

		super.onStop();
	}

	@Override public void onDestroy() {
		if (mCheckout != null) {
			mCheckout.stop();
		}
		if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}
		super.onDestroy();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("city", city);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Forwarding the result lets Checkout finish purchase flows started through IAPIntentStarter.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCheckout != null) {
			mCheckout.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Receiving the events after downloaded the list of POIs.
	@Subscribe
	public void onCityLocationsWereFetched(final CityLocationsWereFetched event) {

		// Banners are requested only when online and every podcast of the city is downloaded;
		// otherwise the list is just rebuilt without them. Both paths post the rebuild with
		// runOnUiThread so views are touched on the main thread, whichever thread delivers the
		// callback.
		locationDetailsAlreadyFetched = true;

		PodcastRepository podDB = new PodcastRepository();

		Boolean hasDownloadedAllPodcasts = podDB.hasDownloadedAllPodcastsForCity(city.getId());

		if (Support.isConnected() && hasDownloadedAllPodcasts) {

			// Fetch the Smart Banners for the city
			Advertiser adHelper;

			adHelper = Advertiser.with(null);
			adHelper
					.withCallbackDelegate(new AdvertiserCallbackInterface() {
						@Override public void onCompletionWithSmartBanners(List<SmartBanner> foundBanners) {
							smartBanners = foundBanners;
							MainActivity.mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									calculateAvailableLocations(true);

								}
							});

						}

						@Override public void onCompletionWithBanner(Banner adverisingBanner) {
							//
						}
					})
					.initWithCity(city.getId()); // will call callback when done
		} else {

			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					calculateAvailableLocations(true);

				}
			});

		}

	}

	@Subscribe
	public void onTrackerIdWasFetchedEvent(TrackerIdWasFetchedEvent event) {

		// The banner object is updated in place and only its row is refreshed. The try covers
		// adapterItems or the adapter not existing yet, or already being discarded.
		if (event.getSuccess()) {

			//This event can return after we have already destroyed our 'adapterItems' array.
			try {

				for (int i = 0; i < adapterItems.size(); i++) {

					SmartBanner smartBanner = adapterItems.get(i).getSmartBanner();
					if (smartBanner != null) {
						if (smartBanner.getId() == event.getAdId()) {
							smartBanner.setTrackerId(event.getTrackerId());
							adapterItems.get(i).setSmartBanner(smartBanner);

							locationsAdapter.notifyItemChanged(i);


						}
					}

				}

			} catch (Exception e) {
				//
			}

		}

		// Integer.valueOf makes this remove the matching element; remove(int) would treat the ad
		// id as a list index.
		fetchingTrackerIds.remove(Integer.valueOf(event.getAdId()));

	}

	/**
	 * Routes Checkout's purchase intents through the fragment, so results come back to this
	 * fragment's onActivityResult, which forwards them to mCheckout.
	 */
	private static class IAPIntentStarter implements IntentStarter {

		@Nonnull
		private final Fragment mFragment;

		IAPIntentStarter(@Nonnull Fragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void startForResult(@Nonnull IntentSender intentSender, int requestCode, @Nonnull Intent fillInIntent) throws IntentSender.SendIntentException {
			mFragment.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
		}

	}

	/**
	 * Works in two stages: once billing is ready, it checks that purchase history is supported for
	 * in-app products, then requests the whole history with itself as the listener. In onSuccess
	 * an owned city purchase returns early with no label, and a valid full subscription shows the
	 * days-left label. Errors are ignored.
	 */
	private class PurchaseHistoryLoader extends Checkout.EmptyListener implements RequestListener<Purchases> {

		@Override public void onReady(@Nonnull BillingRequests requests) {
			requests.isGetPurchaseHistorySupported(ProductTypes.IN_APP, new EmptyRequestListener<Object>() {
				@Override public void onSuccess(@Nonnull Object result) {
					requests.getWholePurchaseHistory(ProductTypes.IN_APP, null,PurchaseHistoryLoader.this);
				}
			});
		}

		@Override public void onSuccess(@Nonnull Purchases result) {

			purchase = result.getPurchaseInState(cityPurchaseSKU, Purchase.State.PURCHASED);
			subscription =
					result.getPurchaseInState("sku_solnemex_subscription_full", Purchase.State.PURCHASED);

			if (purchase != null) {
				// getPurchaseInState already filters for PURCHASED, so any purchase found returns
				// here before the subscription is examined.
				if (purchase.state == Purchase.State.PURCHASED) {
					return;
				}
			}
			if (subscription != null) {
				if (subscription.state == Purchase.State.PURCHASED) {
					// A PURCHASED subscription is not enough; Support must also judge it still
					// valid from its order id and token before the label is shown.
					if (Support.isSubscriptionStillValid(subscription.orderId, subscription.token)) {
						//displays label for days left on subscription
						try {
							displayDaysLeftLabel();
						} catch (Exception e) {
							//
						}
					}
				}
			}
		}

		@Override public void onError(int response, @Nonnull Exception e) {

		}
	}


}
