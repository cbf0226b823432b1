/*
 * Static helpers that build ObjectAnimators on a view's alpha or a ProgressBar's progress; each
 * one starts from the current value.
 */
package com.alvavex.svenbenny.applib.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * Small animations of the store's issue cards.
 */
public class AlvaVexAnimationUtils {

    private AlvaVexAnimationUtils() {
    }

    /**
     * Fades the view out over duration ms; the listener hears when it ends.
     */
    public static void animateFadeOut(View view, int duration, Animator.AnimatorListener listener) {
        // Starting from the current alpha lets a view that is already half faded continue without
        // a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Returns (not started) an animator moving the bar from its progress to the given one over
     * duration ms.
     */
    public static Animator createProgressAnimator(ProgressBar progressBar, int progress, int duration) {
        // "progress" is set through the bar's setProgress; the caller starts the animator or plays
        // it with others.
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }
}
