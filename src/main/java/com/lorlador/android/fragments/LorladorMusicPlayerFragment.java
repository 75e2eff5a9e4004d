/*
 * An empty Fragment subclass with no views, state or behavior.
 */
package com.lorlador.android.fragments;

import android.support.v4.app.Fragment;

public class LorladorMusicPlayerFragment extends Fragment {

}
