/*
 * Hides the second splash view once its fade-out animation ends, so the transparent view leaves
 * the layout and stops taking touches.
 */
package com.garvetra.games;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class SplashAnimatorListener extends AnimatorListenerAdapter {
    final MainActivity activity;

    SplashAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.findViewById(R.id.second_splash).setVisibility(View.GONE);
    }
}
