/*
 * Intro page that flies a comet image across the screen over and over once its view exists. Each
 * pass plays a rotation and a translation together after a 3-second delay. When a pass ends, the
 * listener hides the comet and starts the next one. The loop stops when stopAnimation removes the
 * listener and clears the animation, or when the fragment UI is no longer active.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.ViewUtils;

/**
 * Intro fragment showing a repeating shooting comet animation.
 */
public class IntroAccessFragment extends BaseIntroFragment {
    private static final String TAG = IntroAccessFragment.class.getSimpleName();
    private ImageView mComet;

    public static IntroAccessFragment newInstance() {
        IntroAccessFragment access = new IntroAccessFragment();
        return access;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.intro_access_layout, null);
        mComet = (ImageView) view.findViewById(R.id.comet);
        // Kept hidden until onAnimationStart runs, so it does not show during the start offset.
        mComet.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startShootingCometAnimation(mComet);
    }

    @Override
    public void stopAnimation() {
        if (mComet != null) {
            Animation cometAnimation = mComet.getAnimation();
            if (cometAnimation != null) {
                // The listener is removed first so that the end callback cannot schedule another
                // pass.
                cometAnimation.setAnimationListener(null);
            }
            mComet.clearAnimation();
            mComet.setVisibility(View.INVISIBLE);
        }
        LogUtil.d(TAG, "Comet animation has been stopped!");
    }

    private void startShootingCometAnimation(final ImageView comet) {
        // Checked on every pass, which ends the loop once the fragment UI is gone.
        if (ViewUtils.isFragmentUIActive(this)) {
            final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    comet.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    comet.setVisibility(View.INVISIBLE);
                    startShootingCometAnimation(comet);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            };

            // false lets each child keep its own interpolator.
            AnimationSet cometSet = new AnimationSet(false);
            // Turns from -6 to -36 degrees around the absolute pixel pivot (50, 50).
            RotateAnimation turnComet = new RotateAnimation(-6f, -36f, 50f, 50f);
            turnComet.setInterpolator(getActivity(), android.R.anim.linear_interpolator);
            turnComet.setDuration(1800);
            cometSet.addAnimation(turnComet);

            int cometWidth = getResources().getDimensionPixelSize(R.dimen.intro_comet_width);
            int cometHeight = getResources().getDimensionPixelSize(R.dimen.intro_comet_height);
            // The path uses the inherited screen size. With a width of 1080 and a comet width of
            // 100, x runs from 1180 to -100, and y moves from just above the top down to a third
            // of the screen height.
            TranslateAnimation shoot = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, mScreenWidth + cometWidth,
                    TranslateAnimation.ABSOLUTE, 0 - cometWidth,
                    TranslateAnimation.ABSOLUTE, 0 - cometHeight,
                    TranslateAnimation.ABSOLUTE, mScreenHeight / 3);
            shoot.setInterpolator(getActivity(), android.R.anim.accelerate_decelerate_interpolator);
            shoot.setDuration(1800);
            cometSet.addAnimation(shoot);

            cometSet.setAnimationListener(animationListener);
            // Each pass waits 3000 ms and then moves for 1800 ms, so a new comet starts roughly
            // every 4.8 seconds.
            cometSet.setStartOffset(3000);

            comet.startAnimation(cometSet);
        }
    }
}
