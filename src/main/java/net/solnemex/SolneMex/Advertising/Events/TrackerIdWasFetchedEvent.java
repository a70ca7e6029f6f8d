package net.solnemex.SolneMex.Advertising.Events;

/**
 * Event fired when a Tracker ID is fetched from the backend.
 */
@SuppressWarnings("unused")
public class TrackerIdWasFetchedEvent
{
	private Boolean success;
	private int     adId;
	private int     trackerId;

	/**
	 * success is a boxed Boolean, so it can hold null as well as true or false.
	 */
	public TrackerIdWasFetchedEvent(Boolean success, int adId, int trackerId)
	{
		this.success = success;
		this.adId = adId;
		this.trackerId = trackerId;
	}

	public Boolean getSuccess()
	{
		return this.success;
	}

	public int getAdId()
	{
		return this.adId;
	}

	public int getTrackerId()
	{
		return this.trackerId;
	}
}
