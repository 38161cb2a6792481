package com.norleren.ringtones.animalsringtones;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Opens a row's toolbar: shows it at once, then moves its bottom margin from where it is (-50
 * once dismissed) to 0.
 */
public class ExpandAnimation extends Animation {

    private final View mView;

    private final LinearLayout.LayoutParams mParams;

    private final int mStartMargin;

    public ExpandAnimation(View toolbar, int duration) {
        setDuration(duration);
        mView = toolbar;
        mParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        mStartMargin = mParams.bottomMargin;
        // A GONE view is never drawn, so the animation would never run on it.
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mParams.bottomMargin = (int) (mStartMargin * (1 - interpolatedTime));
        mView.requestLayout();
    }
}
