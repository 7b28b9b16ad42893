package com.fenvitra.callsnap.honey;

import android.animation.TimeInterpolator;

/**
 * Easing curves for Tweener. Each ease-out starts fast and slows to a stop at the end.
 */
public class Ease {

    /** Quadratic: 1 - (1 - t)^2 */
    public static class Quad {
        public static final TimeInterpolator easeOut = new TimeInterpolator() {
            public float getInterpolation(float t) {
                float u = 1.0f - t;
                return 1.0f - u * u;
            }
        };
    }

    /** Quartic: 1 - (1 - t)^4 */
    public static class Quart {
        public static final TimeInterpolator easeOut = new TimeInterpolator() {
            public float getInterpolation(float t) {
                float u = 1.0f - t;
                return 1.0f - u * u * u * u;
            }
        };
    }
}
