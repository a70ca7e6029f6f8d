/*
 * Holds the view-name keys that screens pass to Advertiser.init or initPromo to request ads for
 * that screen, plus a default interstitial duration.
 */
package net.solnemex.SolneMex.Advertising;

/**
 * Advertising settings for display and view name.
 */
@SuppressWarnings("unused")
public class AdvertisingSettings
{
	// view names
	public static final String VIEW_HOME = "view_home";
	/**
	 * Each value travels unchanged through AdvertiserWorkerTask to
	 * AdvertisingNetworkManager.fetchAds as the view argument.
	 */
	public static final String VIEW_LOCATIONS = "view_locations";
	public static final String VIEW_LOCATION_PICKER = "view_location_picker";
	public static final String VIEW_AROUND_ME = "view_around_me";
	public static final String VIEW_LIBRARY = "view_library";
	public static final String VIEW_LIBRARY_PICKER = "view_library_picker";
	public static final String VIEW_GAME_PICKER = "view_game_picker";
	public static final String VIEW_LOCATION_DETAILS = "view_location_details";
	public static final String VIEW_SOCIAL = "view_social";
	public static final String VIEW_TICKETS = "view_tickets";
	public static final String VIEW_PLAYER = "view_player";
	public static final String VIEW_GAME = "view_game";

	/**
	 * Default interstitial duration; this class does not define its unit.
	 */
	public static final int INTERSTITIAL_DEFAULT_DURATION = 5;
}
