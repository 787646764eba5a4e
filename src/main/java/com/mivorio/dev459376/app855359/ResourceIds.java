package com.mivorio.dev459376.app855359;

/**
 * Resource ids that views read by a name of their own.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /**
         * The styleable of the scrim layouts; index 0 is {@code insetForeground}.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
