/*
 * Immutable bundle that ties a city id to two boxed flags saying whether that city has social
 * podcasts and pro podcasts; it has only getters.
 */
package net.solnemex.SolneMex.Models;

public class CityStats
{
    private int cityId;
    private Boolean hasSocialPodcasts;
    private Boolean hasProPodcasts;

    public CityStats(int cityId, Boolean hasSocialPodcasts, Boolean hasProPodcasts)
    {
        this.cityId = cityId;
        this.hasSocialPodcasts = hasSocialPodcasts;
        this.hasProPodcasts = hasProPodcasts;
    }

    public int getCityId()
    {
        return cityId;
    }

    public Boolean getHasSocialPodcasts()
    {
        return hasSocialPodcasts;
    }

    public Boolean getHasProPodcasts()
    {
        return hasProPodcasts;
    }
}
