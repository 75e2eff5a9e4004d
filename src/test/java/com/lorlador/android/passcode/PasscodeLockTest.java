/*
 * Checks the passcode lock screen for a signed-in account: setting a code from the settings
 * switch, disabling it, and locking the app on a cold start and on return to the front. Digits are
 * typed by clicking the number pad views, and results are read from the stored passcode, the error
 * text and whether the lock screen finishes. Activity lifecycles are driven by hand in the order
 * the host would use them, because whether the lock is launched depends on that order.
 */
package com.lorlador.android.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.PasscodeLockActivity;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.settings.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest extends SignedInTestBase {

    /**
     * Indexed by digit, so PAD[3] is the view for 3.
     */
    private static final int[] PAD = {R.id.number_pad_0, R.id.number_pad_1, R.id.number_pad_2, R.id.number_pad_3,
            R.id.number_pad_4, R.id.number_pad_5, R.id.number_pad_6, R.id.number_pad_7, R.id.number_pad_8,
            R.id.number_pad_9};

    private static void type(PasscodeLockActivity a, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its index, for example '7' into 7; any other
            // character falls outside the array.
            a.findViewById(PAD[c - '0']).performClick();
        }
    }

    private static String error(PasscodeLockActivity a) {
        TextView e = a.findViewById(R.id.passcode_error_message);
        // Null while the error view is not visible, so a null result means no error is shown.
        return e.getVisibility() == View.VISIBLE ? e.getText().toString() : null;
    }

    /** Opens the passcode screen the way the settings switch asks for it. */
    private PasscodeLockActivity fromSettingsSwitch() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The switch does not change the passcode itself; it starts PasscodeLockActivity, whose
        // intent is then used to build that screen.
        settings.findViewById(R.id.settings_passcode_lock).performClick();
        Intent asked = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasscodeLockActivity.class.getName(), asked.getComponent().getClassName());
        return Robolectric.buildActivity(PasscodeLockActivity.class, asked).setup().get();
    }

    @Test
    public void setFromSettingsTakesTheCodeEnteredTwice() {
        PasscodeLockActivity a = fromSettingsSwitch();
        // With no passcode stored, the switch asks for a new one.
        assertEquals("NEW_PASSCODE", a.getIntent().getAction());

        type(a, "2580");
        // After four digits the screen asks for the same code again before saving anything.
        assertEquals(a.getString(R.string.passcode_confirm_title),
                ((TextView) a.findViewById(R.id.passcode_title)).getText().toString());
        type(a, "2580");

        assertEquals("2580", new ApplicationPreferences(app()).getPasscodeLock());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMismatchedConfirmationIsRefusedAndStartsOver() {
        PasscodeLockActivity a = fromSettingsSwitch();

        type(a, "1234");
        type(a, "4321");

        // A confirmation that differs saves nothing, keeps the screen open and returns it to
        // asking for a new code.
        assertNull(new ApplicationPreferences(app()).getPasscodeLock());
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.passcode_incorret_error_message), error(a));
        assertEquals(a.getString(R.string.passcode_new_title),
                ((TextView) a.findViewById(R.id.passcode_title)).getText().toString());
        type(a, "1111");
        type(a, "1111");
        assertEquals("1111", new ApplicationPreferences(app()).getPasscodeLock());
    }

    @Test
    public void locksOnceOnColdStartAndAgainWhenBroughtBackToFront() {
        new ApplicationPreferences(app()).setPasscodeLock("2468");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();

        Intent lock = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PasscodeLockActivity.class.getName(), lock.getComponent().getClassName());
        // A second queued launch would mean the lock was asked for twice on the same start.
        assertNull("passcode screen launched twice", shadowOf(c.get()).getNextStartedActivity());

        // As the host orders it: the lock comes up over the screen, which then stops.
        ActivityController<PasscodeLockActivity> lc = Robolectric.buildActivity(PasscodeLockActivity.class, lock).setup();
        // Lock set up first and settings stopped second, the order in which the host brings one
        // screen over another.
        c.pause().stop();
        PasscodeLockActivity unlock = lc.get();
        assertNull(shadowOf(unlock).getNextStartedActivity());
        unlock.onBackPressed();
        assertFalse("back must not skip the lock", unlock.isFinishing());
        type(unlock, "1357");
        assertEquals(unlock.getString(R.string.passcode_incorret_error_message), error(unlock));
        assertFalse(unlock.isFinishing());
        type(unlock, "2468");
        assertTrue(unlock.isFinishing());
        // After unlocking, settings coming back must not launch the lock again.
        c.restart().resume();
        lc.pause().stop().destroy();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // The app goes to the background and comes back to the front.
        c.pause().stop();
        c.restart().resume();
        // A pause and stop followed by restart and resume counts as a return to the front and
        // locks again.
        Intent again = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PasscodeLockActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void disableNeedsTheStoredCode() {
        new ApplicationPreferences(app()).setPasscodeLock("9999");
        PasscodeLockActivity a = fromSettingsSwitch();
        // With a passcode stored, the same switch asks to disable it instead.
        assertEquals("DISABLE_PASSCODE", a.getIntent().getAction());

        type(a, "9990");
        assertEquals("9999", new ApplicationPreferences(app()).getPasscodeLock());
        assertEquals(a.getString(R.string.passcode_incorret_error_message), error(a));

        type(a, "9999");
        // Only the stored code clears the passcode and closes the screen.
        assertNull(new ApplicationPreferences(app()).getPasscodeLock());
        assertTrue(a.isFinishing());
    }
}
