package com.android.xiaoyu.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * The visible sign of a screenshot: a white flash over the window (and a fade of it), after which the caller's
 * runnable runs.
 */
public class GlobalScreenshot {
    private final Context context;

    public GlobalScreenshot(Context context) {
        this.context = context;
    }

    /**
     * Flashes over {@code view} (a window's decor view) when {@code flash}; with {@code animate} the flash fades
     * out over 300 ms, else it goes at once. {@code finisher} runs when the flash is gone.
     */
    public void takeScreenshot(View view, final Runnable finisher, boolean flash, boolean animate) {
        if (!flash || !(view instanceof ViewGroup)) {
            if (finisher != null) finisher.run();
            return;
        }
        final ViewGroup root = (ViewGroup) view;
        final View white = new View(context);
        white.setBackgroundColor(Color.WHITE);
        root.addView(white, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                root.removeView(white);
                if (finisher != null) finisher.run();
            }
        };
        if (!animate) {
            done.run();
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                root.post(done);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        white.startAnimation(fade);
    }
}
