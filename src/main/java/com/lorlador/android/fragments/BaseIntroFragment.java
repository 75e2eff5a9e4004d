package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the intro pages. It measures the screen before a page builds its animation, and stops
 * the page's animation when the page's view goes away.
 */
public abstract class BaseIntroFragment extends Fragment {

    /**
     * Screen size in pixels, set in onCreateView, which every page calls first.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;

    /**
     * Only measures the screen; the pages inflate their own views and ignore the null returned
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        return null;
    }

    @Override
    public void onDestroyView() {
        stopAnimation();
        super.onDestroyView();
    }

    public abstract void stopAnimation();
}
