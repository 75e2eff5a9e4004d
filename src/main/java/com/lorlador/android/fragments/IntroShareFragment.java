/*
 * Loops a phone-and-clouds drop animation for one intro page with view TranslateAnimations, sized
 * in pixels from the inherited mScreenHeight and two dimension resources. startShareAnimation
 * launches the phone's first drop and three cloud drops with staggered offsets; the first drop's
 * end callback starts a second drop from above back to the start height, and that one's end
 * callback calls startShareAnimation again. Every start method clears the view's current animation
 * first, so a restart replaces any drop still running, and each step returns early when
 * ViewUtils.isFragmentUIActive reports false, which ends the loop.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.ViewUtils;

/**
 * Fragment class for the Share part of the introductory screen-flow
 */
public class IntroShareFragment extends BaseIntroFragment {
    private static final String TAG = IntroShareFragment.class.getSimpleName();
    private RelativeLayout mPhoneWithPicLayout;
    private ImageView mSmallLeftCloud;
    private ImageView mSmallRightCloud;
    private ImageView mLargeCloud;


    public static IntroShareFragment newInstance() {
        IntroShareFragment fragment = new IntroShareFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.intro_share_layout, null);
        mPhoneWithPicLayout = (RelativeLayout) view.findViewById(R.id.phone_with_pic);
        mSmallLeftCloud = (ImageView) view.findViewById(R.id.cloud_small_left);
        mLargeCloud = (ImageView) view.findViewById(R.id.cloud_large);
        mSmallRightCloud = (ImageView) view.findViewById(R.id.cloud_small_right);

        // The loop starts here in onCreateView, right after the four view fields are bound.
        startShareAnimation(mPhoneWithPicLayout, mSmallLeftCloud, mLargeCloud, mSmallRightCloud);

        return view;
    }

    @Override
    public void stopAnimation() {
        if (mPhoneWithPicLayout != null) {
            // Removing the listener before clearAnimation keeps the ending phone animation from
            // chaining into the next phase and restarting the loop.
            Animation phoneAnimation = mPhoneWithPicLayout.getAnimation();
            if (phoneAnimation != null) {
                phoneAnimation.setAnimationListener(null);
            }
            mPhoneWithPicLayout.clearAnimation();
        }
        if (mSmallLeftCloud != null) {
            mSmallLeftCloud.clearAnimation();
        }
        if (mLargeCloud != null) {
            mLargeCloud.clearAnimation();
        }
        if (mSmallRightCloud != null) {
            mSmallRightCloud.clearAnimation();
        }
        LogUtil.d(TAG, "Airplain animation has been stopped!");
    }

    private void startShareAnimation(RelativeLayout phoneWithPicLayout, ImageView smallLeftCloud,
                                     ImageView largeCloud, ImageView smallRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        // Timeline from this call: the phone drops from 1000 to 2000ms, the left small cloud from
        // 1000 to 3000ms, the large cloud from 1300 to 2500ms and the right small cloud from 1600
        // to 3400ms.
        startFirstPhoneDownAnimation(phoneWithPicLayout, smallLeftCloud, largeCloud, smallRightCloud);
        startSmallLeftCloudAnimation(smallLeftCloud);
        startLargeCloudAnimation(largeCloud);
        startSmallRightCloudAnimation(smallRightCloud);
    }

    /**
     * Small left cloud moves down out of the screen.
     */
    private void startSmallLeftCloudAnimation(final ImageView smallLeftCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        // ABSOLUTE values are pixel deltas from the laid-out position, so the cloud slides down by
        // three quarters of the screen height and, with fillAfter unset, returns to its place when
        // done.
        TranslateAnimation leftSmallCloudDown = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, getPhoneYBottomEnd());
        leftSmallCloudDown.setDuration(2000);
        leftSmallCloudDown.setStartOffset(1000);
        leftSmallCloudDown.setInterpolator(getActivity(), android.R.anim.linear_interpolator);
        smallLeftCloud.clearAnimation();
        smallLeftCloud.startAnimation(leftSmallCloudDown);
    }

    private void startLargeCloudAnimation(final ImageView largeCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        TranslateAnimation largeCloudDown = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, getPhoneYBottomEnd());
        largeCloudDown.setDuration(1200);
        largeCloudDown.setInterpolator(getActivity(), android.R.anim.linear_interpolator);
        largeCloudDown.setStartOffset(1300);
        largeCloud.clearAnimation();
        largeCloud.startAnimation(largeCloudDown);
    }

    private void startSmallRightCloudAnimation(final ImageView smallRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        // Unlike the other two clouds, this one travels the full screen height.
        TranslateAnimation rightSmallCloudDown = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, mScreenHeight);
        rightSmallCloudDown.setDuration(1800);
        rightSmallCloudDown.setInterpolator(getActivity(), android.R.anim.linear_interpolator);
        rightSmallCloudDown.setStartOffset(1600);
        smallRightCloud.clearAnimation();
        smallRightCloud.startAnimation(rightSmallCloudDown);
    }


    /**
     * Phone with pictures moving down from its start position towards the bottom of the screen.
     */
    private void startFirstPhoneDownAnimation(final RelativeLayout phoneWithPicLayout,
            final ImageView smallLeftCloud, final ImageView largeCloud, final ImageView smallRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        // The phone is shifted down by getYStart at the start and moves to getPhoneYBottomEnd;
        // with a 1200px screen, a 300px phone and a 50px offset that is from 450px to 900px.
        TranslateAnimation firstDown = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, getYStart(),
                TranslateAnimation.ABSOLUTE, getPhoneYBottomEnd());
        firstDown.setDuration(1000);
        firstDown.setStartOffset(1000);
        firstDown.setInterpolator(getActivity(), android.R.anim.linear_interpolator);

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A null result means the UI is no longer active, and the loop stops here.
                TranslateAnimation ta = getSecondPhoneDownAnimation(phoneWithPicLayout, smallLeftCloud, largeCloud, smallRightCloud);
                if (ta != null) {
                    phoneWithPicLayout.startAnimation(ta);
                }
            }
        };
        firstDown.setAnimationListener(animationListener);
        phoneWithPicLayout.clearAnimation();
        phoneWithPicLayout.startAnimation(firstDown);
    }

    /**
     * Phone with pictures moving down from above the screen back to its start position.
     */
    private TranslateAnimation getSecondPhoneDownAnimation(final RelativeLayout phoneWithPicLayout,
            final ImageView smallLeftCloud, final ImageView largeCloud, final ImageView smallRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return null;
        }

        Animation.AnimationListener animationSecondListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting the whole sequence also restarts the cloud drops, each clearing its
                // own running drop first.
                startShareAnimation(phoneWithPicLayout, smallLeftCloud, largeCloud, smallRightCloud);
            }
        };

        // Begins one phone height above the laid-out position and lands at getYStart, the offset
        // the first drop starts from, so the next cycle continues without a jump.
        TranslateAnimation secondDown = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0 - getPhoneHeight(),
                TranslateAnimation.ABSOLUTE, getYStart());
        secondDown.setDuration(1000);
        secondDown.setInterpolator(getActivity(), android.R.anim.linear_interpolator);
        secondDown.setAnimationListener(animationSecondListener);

        return secondDown;
    }

    private int getYStart() {
        // Two thirds of the screen height less the phone height and the offset dimension, e.g.
        // 1200 * 2 / 3 - 300 - 50 = 450.
        return (mScreenHeight * 2) / 3 - getPhoneHeight() - getResources().getDimensionPixelSize(R.dimen.intro_airplan_phone_offset);
    }

    private int getPhoneYBottomEnd() {
        // Multiplying before dividing keeps integer precision: 1200 * 3 / 4 = 900.
        return (mScreenHeight * 3) / 4;
    }

    private int getPhoneHeight() {
        return getResources().getDimensionPixelSize(R.dimen.intro_phone_height);
    }
}
