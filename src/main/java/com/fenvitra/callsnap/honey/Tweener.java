package com.fenvitra.callsnap.honey;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Animates named float properties of an object (through its setX/getX style methods) with one
 * ObjectAnimator. A new tween on an object cancels the one still running on it.
 */
public class Tweener {
    static final HashMap<Object, Tweener> sTweens = new HashMap<Object, Tweener>();

    final ObjectAnimator mAnimator;

    Tweener(ObjectAnimator animator) {
        mAnimator = animator;
    }

    public Animator getAnimator() {
        return mAnimator;
    }

    /**
     * vars are key/value pairs: "ease" (TimeInterpolator), "delay" (ms), "onUpdate"
     * (AnimatorUpdateListener), "onComplete" (AnimatorListener); any other key names a float
     * property, given as an end value (animated from the current value) or as a float[] of values.
     */
    public static Tweener to(final Object target, long duration, Object... vars) {
        TimeInterpolator ease = null;
        long delay = 0;
        ValueAnimator.AnimatorUpdateListener onUpdate = null;
        Animator.AnimatorListener onComplete = null;
        ArrayList<PropertyValuesHolder> props = new ArrayList<PropertyValuesHolder>();

        for (int i = 0; i + 1 < vars.length; i += 2) {
            String key = (String) vars[i];
            Object value = vars[i + 1];
            if ("ease".equals(key)) {
                ease = (TimeInterpolator) value;
            } else if ("delay".equals(key)) {
                delay = ((Number) value).longValue();
            } else if ("onUpdate".equals(key)) {
                onUpdate = (ValueAnimator.AnimatorUpdateListener) value;
            } else if ("onComplete".equals(key)) {
                onComplete = (Animator.AnimatorListener) value;
            } else if (value instanceof float[]) {
                props.add(PropertyValuesHolder.ofFloat(key, (float[]) value));
            } else if (value instanceof Number) {
                props.add(PropertyValuesHolder.ofFloat(key, ((Number) value).floatValue()));
            } else {
                throw new IllegalArgumentException("Bad value for " + key + ": " + value);
            }
        }

        Tweener old = sTweens.get(target);
        if (old != null) {
            old.mAnimator.cancel();
        }

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(target,
                props.toArray(new PropertyValuesHolder[props.size()]));
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        if (ease != null) {
            anim.setInterpolator(ease);
        }
        final Tweener tween = new Tweener(anim);
        // Registered first, so the entry is gone before the caller's completion listener runs
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (sTweens.get(target) == tween) {
                    sTweens.remove(target);
                }
            }
        });
        if (onUpdate != null) {
            anim.addUpdateListener(onUpdate);
        }
        if (onComplete != null) {
            anim.addListener(onComplete);
        }
        sTweens.put(target, tween);
        anim.start();
        return tween;
    }

    /**
     * Forgets every tracked tween. Running animators go on; later tweens no longer cancel them.
     */
    public static void reset() {
        sTweens.clear();
    }
}
