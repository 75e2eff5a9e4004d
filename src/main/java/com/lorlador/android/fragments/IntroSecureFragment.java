/*
 * Runs an endless vault-door animation loop for one intro page: the doors bounce outward and shut,
 * clouds slide out from them, the clouds fade, the doors open again, and the cycle starts over.
 * Each phase starts the next from its own update or end callback, in the order
 * startCloseVaultAnimation, getAnimatorCloud, startCloudsAlphaTransformation,
 * startOpenVaultAnimation. Door and cloud motion comes from animating RelativeLayout margins and
 * requesting layout on every frame, while the fade is a view AlphaAnimation. Each phase returns
 * early when ViewUtils.isFragmentUIActive reports false, which also ends the loop.
 */
package com.lorlador.android.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.ViewUtils;

/**
 * Fragment class for the Secure part of the introductory screen-flow
 */
public class IntroSecureFragment extends BaseIntroFragment {

    private static final String TAG = IntroSecureFragment.class.getSimpleName();
    private ImageView mVaultLeft;
    private ImageView mVaultRight;
    private ImageView mVaultLeftCloud;
    private ImageView mVaultRightCloud;
    /**
     * Holds whichever ValueAnimator phase (door close, cloud slide or door open) was started last,
     * so stopAnimation can cancel it; the fade phase is a view Animation and is never stored here.
     */
    private ValueAnimator mVaultAnimator;

    public static IntroSecureFragment newInstance() {
        IntroSecureFragment fragment = new IntroSecureFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.intro_secure_layout, null);

        mVaultLeft = (ImageView) view.findViewById(R.id.vault_left);
        mVaultRight = (ImageView) view.findViewById(R.id.vault_right);
        mVaultLeftCloud = (ImageView) view.findViewById(R.id.cloud_left);
        mVaultRightCloud = (ImageView) view.findViewById(R.id.cloud_right);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loop begins with the closing phase only after onCreateView has bound all four view
        // fields, since every phase reads their layout params.
        startCloseVaultAnimation(mVaultLeft, mVaultRight, mVaultLeftCloud, mVaultRightCloud);
    }

    @Override
    public void stopAnimation() {
        if (mVaultAnimator != null) {
            mVaultAnimator.cancel();
            mVaultAnimator = null;
        }
        if (mVaultLeft != null) {
            mVaultLeft.clearAnimation();
        }
        if (mVaultRight != null) {
            mVaultRight.clearAnimation();
        }
        if (mVaultLeftCloud != null) {
            // Both clouds share one fade instance, so dropping its listener keeps the cycle stopped.
            if (mVaultLeftCloud.getAnimation() != null) {
                mVaultLeftCloud.getAnimation().setAnimationListener(null);
            }
            mVaultLeftCloud.clearAnimation();
        }
        if (mVaultRightCloud != null) {
            mVaultRightCloud.clearAnimation();
        }
        LogUtil.d(TAG, "Vault doors animation has been stopped!");
    }

    private void startCloseVaultAnimation(final ImageView vaultLeft, final ImageView vaultRight,
                                          final ImageView vaultLeftCloud, final ImageView vaultRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        // Pixel right margin of an open door; if it resolves to 100, the keyframes below are 100,
        // 110, 120, 130, 140, 150, 0, so the doors first swing 50px further out and then shut to
        // margin 0 within 700ms.
        int startRightVaultMargin = getResources().getDimensionPixelSize(R.dimen.intro_right_vault_open_margin_right);

        final RelativeLayout.LayoutParams leftVaultparams = (RelativeLayout.LayoutParams) vaultLeft.getLayoutParams();
        final RelativeLayout.LayoutParams rightVaultparams = (RelativeLayout.LayoutParams) vaultRight
                .getLayoutParams();

        // Clears leftover view animations, such as the finished cloud fade, before the doors move
        // again.
        vaultLeft.clearAnimation();
        vaultRight.clearAnimation();
        vaultLeftCloud.clearAnimation();
        vaultRightCloud.clearAnimation();

        final int endRightVaultMargin = 0;

        ValueAnimator animatorDoors = ValueAnimator.ofInt(startRightVaultMargin, startRightVaultMargin + 10, startRightVaultMargin + 20,
                startRightVaultMargin + 30, startRightVaultMargin + 40, startRightVaultMargin + 50, endRightVaultMargin);

        animatorDoors.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The same animated value goes to the left door's left margin and the right door's
                // right margin, so the two doors move as a mirrored pair.
                leftVaultparams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                vaultLeft.requestLayout();

                rightVaultparams.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                vaultRight.requestLayout();

                // Margin 0 means the doors are shut; the clouds appear at half alpha and the cloud
                // slide becomes the tracked animator.
                if ((Integer) valueAnimator.getAnimatedValue() == endRightVaultMargin) {
                    vaultLeftCloud.setAlpha(0.5f);
                    vaultRightCloud.setAlpha(0.5f);
                    ValueAnimator va = getAnimatorCloud(vaultLeft, vaultRight, vaultLeftCloud, vaultRightCloud);
                    if (va != null) {
                        mVaultAnimator = va;
                        va.start();
                    }
                }
            }
        });

        animatorDoors.setDuration(700);
        mVaultAnimator = animatorDoors;
        animatorDoors.start();
    }

    private void startOpenVaultAnimation(final ImageView vaultLeft, final ImageView vaultRight, final ImageView vaultLeftCloud,
            final ImageView vaultRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        // The open margin is both the last keyframe and the value the listener compares against to
        // detect fully open doors.
        final int startRightVaultMargin = getResources().getDimensionPixelSize(R.dimen.intro_right_vault_open_margin_right);
        final int startLeftVaultMargin = 0;

        final RelativeLayout.LayoutParams leftVaultparams = (RelativeLayout.LayoutParams) vaultLeft.getLayoutParams();
        final RelativeLayout.LayoutParams rightVaultparams = (RelativeLayout.LayoutParams) vaultRight
                .getLayoutParams();

        // Five even steps from 0 to the open margin; with 100 this gives 0, 20, 40, 60, 80, 100,
        // and the last keyframe is the open margin itself, so the equality test below can match
        // it.
        ValueAnimator animatorDoors = ValueAnimator.ofInt(startLeftVaultMargin, startRightVaultMargin / 5, startRightVaultMargin * 2 / 5,
                startRightVaultMargin * 3 / 5, startRightVaultMargin * 4 / 5, startRightVaultMargin);


        animatorDoors.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                leftVaultparams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                vaultLeft.requestLayout();

                rightVaultparams.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                vaultRight.requestLayout();

                if ((Integer) valueAnimator.getAnimatedValue() == startRightVaultMargin) {
                    // The clouds stay hidden while the doors stand open, then the closing phase
                    // restarts the cycle.
                    vaultLeftCloud.setAlpha(0);
                    vaultRightCloud.setAlpha(0);
                    startCloseVaultAnimation(vaultLeft, vaultRight, vaultLeftCloud, vaultRightCloud);
                }
            }
        });

        // The 300ms start delay holds the shut doors still before they open over 1000ms.
        animatorDoors.setDuration(1000);
        animatorDoors.setStartDelay(300);
        mVaultAnimator = animatorDoors;
        animatorDoors.start();
    }

    /**
     * Builds, without starting, a 500ms slide that moves each cloud's outer margin from
     * intro_cloud_margin_start to intro_cloud_margin_end, or returns null when the fragment UI is
     * inactive so the caller skips it; with a start of 10 the keyframes are 10, 30, 50, 70, 90 and
     * then the end margin.
     */
    private ValueAnimator getAnimatorCloud(final ImageView vaultLeft, final ImageView vaultRight, final ImageView vaultLeftCloud,
            final ImageView vaultRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return null;
        }

        int startCloudMargin = getResources().getDimensionPixelSize(R.dimen.intro_cloud_margin_start);
        final int endCloudMargin = getResources().getDimensionPixelSize(R.dimen.intro_cloud_margin_end);

        ValueAnimator animatorCloud = ValueAnimator.ofInt(startCloudMargin, startCloudMargin + 20, startCloudMargin + 40,
                startCloudMargin + 60, startCloudMargin + 80, endCloudMargin);

        final RelativeLayout.LayoutParams leftCloudparams = (RelativeLayout.LayoutParams) vaultLeftCloud.getLayoutParams();
        final RelativeLayout.LayoutParams rightCloudparams = (RelativeLayout.LayoutParams) vaultRightCloud.getLayoutParams();

        final RelativeLayout.LayoutParams leftVaultparams = (RelativeLayout.LayoutParams) vaultLeft.getLayoutParams();
        final RelativeLayout.LayoutParams rightVaultparams = (RelativeLayout.LayoutParams) vaultRight.getLayoutParams();

        animatorCloud.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                leftCloudparams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                // Alpha is forced to 1 on each frame, overriding the 0.5 set when the doors shut,
                // so the clouds turn fully visible once they move.
                vaultLeftCloud.setAlpha(1.0f);
                vaultLeftCloud.requestLayout();

                rightCloudparams.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                vaultRightCloud.setAlpha(1.0f);
                vaultRightCloud.requestLayout();

                // The door margins are pinned at 0 on every frame so the doors stay shut while the
                // clouds slide.
                leftVaultparams.leftMargin = 0;
                vaultLeft.requestLayout();

                rightVaultparams.rightMargin = 0;
                vaultRight.requestLayout();

                // Reaching the end margin hands off to the fade.
                if ((Integer) valueAnimator.getAnimatedValue() == endCloudMargin) {
                    startCloudsAlphaTransformation(vaultLeft, vaultRight, vaultLeftCloud, vaultRightCloud);
                }
            }
        });

        animatorCloud.setDuration(500);
        return animatorCloud;
    }

    private void startCloudsAlphaTransformation(final ImageView vaultLeft, final ImageView vaultRight,
            final ImageView vaultLeftCloud, final ImageView vaultRightCloud) {
        if (!ViewUtils.isFragmentUIActive(this)) {
            return;
        }

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting view alpha to 0 keeps the clouds invisible once the AlphaAnimation is
                // gone, since that animation only changes drawing while it runs.
                vaultLeftCloud.setAlpha(0);
                vaultRightCloud.setAlpha(0);
                startOpenVaultAnimation(vaultLeft, vaultRight, vaultLeftCloud, vaultRightCloud);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        AlphaAnimation cloudfadeaway = new AlphaAnimation(1, 0.0f);
        cloudfadeaway.setDuration(500);
        cloudfadeaway.setAnimationListener(animationListener);
        vaultLeftCloud.startAnimation(cloudfadeaway);
        // A single AlphaAnimation instance drives both clouds, so its one listener is what hands
        // control to the opening phase.
        vaultRightCloud.startAnimation(cloudfadeaway);
    }
}
