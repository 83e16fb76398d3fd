/*
 * Stand-in for mediarouter-v7's MediaRouteSelector, which no registry serves: names the receiver
 * app that a chosen route must run.
 */
package android.support.v7.media;

public final class MediaRouteSelector {
    private final String mApplicationId;

    public MediaRouteSelector(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }
}
