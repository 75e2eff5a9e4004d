package com.lorlador.android.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorlador.android.R;

public class RepeatButton extends Button {
    /**
     * Indexed by RepeatStates.value(), so the order must stay off, one, all to match values 0, 1
     * and 2.
     */
    private static int[] REPEAT_STATE_RESOURCES = {
            R.drawable.ic_music_player_repeat_off, R.drawable.ic_music_player_repeat_one,
            R.drawable.ic_music_player_repeat_all
    };

    /**
     * The constructors do not set a background from this default. The shown drawable comes from
     * the layout until setRepeatState() is called.
     */
    private LorladorMusicPlayer.RepeatStates mRepeatState = LorladorMusicPlayer.RepeatStates.FINISH_STOP;

    public RepeatButton(Context context) {
        super(context);
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets thw repeat state.
     * @param repeatState the repeat sate.
     */
    public void setRepeatState(LorladorMusicPlayer.RepeatStates repeatState) {
        mRepeatState = repeatState;
        setBackgroundResource(getResourceIdForState(repeatState));
    }

    /**
     * Returns the current repeat state.
     * @return a <code>{@link LorladorMusicPlayer.RepeatStates}</code> that is teh current repeat state.
     */
    public LorladorMusicPlayer.RepeatStates getRepeatState() {
        return mRepeatState;
    }

    /**
     * Sets the button with the next repeat state.
     * @return a <code>{@link LorladorMusicPlayer.RepeatStates}</code> that is the next state.
     */
    public LorladorMusicPlayer.RepeatStates nextState() {
        // Cycles 0 → 1 → 2 → 0. The limit 2 must track the length of REPEAT_STATE_RESOURCES.
        int next = mRepeatState.value() + 1;
        if (next > 2) {
            next = 0;
        }
        LorladorMusicPlayer.RepeatStates nextState = LorladorMusicPlayer.RepeatStates.fromValue(next);
        setRepeatState(nextState);
        return mRepeatState;
    }

    private static int getResourceIdForState(LorladorMusicPlayer.RepeatStates state) {
        // A value outside 0..2 throws ArrayIndexOutOfBoundsException.
        return REPEAT_STATE_RESOURCES[state.value()];
    }
}
