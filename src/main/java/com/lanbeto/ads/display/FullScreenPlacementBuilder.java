/*
 * Holds one placement of type P and writes each setting straight into its package-private fields.
 * B is the concrete builder type, so chained calls keep returning it. build() hands back the same
 * placement object every time.
 */
package com.lanbeto.ads.display;

/**
 * The setters the full-screen placement builders share; each returns the builder.
 */
public abstract class FullScreenPlacementBuilder<B extends FullScreenPlacementBuilder<B, P>, P extends InterstitialPlacement> {
    private final P placement;

    FullScreenPlacementBuilder(P placement) {
        this.placement = placement;
    }

    /**
     * The cast holds because each concrete builder names itself as B, as
     * InterstitialPlacementBuilder does.
     */
    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B name(String name) {
        placement.placementName = name;
        return self();
    }

    public B placementGroup(String placementGroup) {
        placement.placementGroup = placementGroup;
        return self();
    }

    /**
     * 0, the default, turns the cap off in DisplayManager.showAd.
     */
    public B frequencyCapInSeconds(long frequencyCapInSeconds) {
        placement.frequencyCapInSeconds = frequencyCapInSeconds;
        return self();
    }

    public B showLoaderTillAdIsReady(boolean showLoaderTillAdIsReady) {
        placement.showLoaderTillAdIsReady = showLoaderTillAdIsReady;
        return self();
    }

    /**
     * Left at 0, showAd gives up at its first check when no ad is ready.
     */
    public B loaderTimeOutInSeconds(long loaderTimeOutInSeconds) {
        placement.loaderTimeOutInSeconds = loaderTimeOutInSeconds;
        return self();
    }

    /**
     * May stay unset; DisplayManager then drops the outcome.
     */
    public B onAdCompletion(AdCompletion adCompletion) {
        placement.adCompletion = adCompletion;
        return self();
    }

    /**
     * Nothing orders placements by priority: the setting is taken and dropped.
     */
    public B priority(int priority) {
        return self();
    }

    public P build() {
        return placement;
    }
}
