package com.cynedex.solar.planetsolarproject;

import android.view.View;

/**
 * Shows a view for a given number of milliseconds, then hides it again.
 */
class Splash {

    private final View view;
    private final long duration;

    Splash(View view, long duration) {
        this.view = view;
        this.duration = duration;
    }

    void execute() {
        view.setVisibility(View.VISIBLE);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        }, duration);
    }
}
