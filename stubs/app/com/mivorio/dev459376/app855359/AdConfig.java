package com.mivorio.dev459376.app855359;

/**
 * Stand-in for the ad network's configuration: only the ad positions the screens name.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        CONTENT
    }
}
