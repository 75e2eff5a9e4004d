/*
 * Robolectric tests of account creation: SignUpActivity checks its fields and, on Next, starts
 * SecurityQuestionsActivity, whose finish signs the user in. The 2001 result travels back from the
 * questions screen to SignUpActivity, then to IntroActivity, which opens FileStructureActivity.
 * Invalid input instead makes each bad field's error view visible and starts nothing.
 */
package com.lorlador.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.SecurityQuestionsActivity;
import com.lorlador.android.activities.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AuthTestBase {

    @Test
    public void signUpWithSecurityQuestionsSignsIn() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_without_promo_signup_button).performClick();
        Intent signUpIntent = shadowOf(intro).getNextStartedActivity();
        // Built from the intro's intent so it gets whatever extras the intro set.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        type(signUp, R.id.sign_up_first_name, "Katherine");
        type(signUp, R.id.sign_up_last_name, "Johnson");
        type(signUp, R.id.sign_up_user_id, "kj@example.com");
        type(signUp, R.id.sign_up_create_password, "orbit7");
        type(signUp, R.id.sign_up_verify_password, "orbit7");
        signUp.findViewById(R.id.sign_up_next).performClick();
        Intent questionsIntent = shadowOf(signUp).getNextStartedActivity();
        assertEquals(SecurityQuestionsActivity.class.getName(), questionsIntent.getComponent().getClassName());

        final SecurityQuestionsActivity questions = Robolectric.buildActivity(SecurityQuestionsActivity.class,
                questionsIntent).setup().get();
        final Spinner q2 = (Spinner) questions.findViewById(R.id.security_question_2);
        // The question list loads asynchronously, and the spinner has no adapter until it arrives.
        waitFor(() -> q2.getAdapter() != null);
        // Six questions are offered; the second spinner is set to index 3, a question other than
        // the first.
        assertEquals(6, q2.getAdapter().getCount());
        q2.setSelection(3);
        type(questions, R.id.security_question_answer_1, "Rex");
        type(questions, R.id.security_question_answer_2, "West Virginia");
        questions.findViewById(R.id.security_question_finished).performClick();
        waitFor(() -> questions.isFinishing());
        assertEquals(2001, shadowOf(questions).getResultCode());
        assertNotNull(new ApplicationPreferences(app()).getAccessToken());

        // SignUpActivity passes the 2001 it gets from the questions screen on as its own result,
        // which the intro then acts on.
        shadowOf(signUp).receiveResult(questionsIntent, 2001, null);
        assertEquals(2001, shadowOf(signUp).getResultCode());
        shadowOf(intro).receiveResult(signUpIntent, 2001, null);
        assertEquals(FileStructureActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidFieldsShowTheirErrors() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // First and last name stay empty, the address is malformed, the two passwords differ and
        // the device name is only a space, so all six error views should show.
        type(signUp, R.id.sign_up_user_id, "not-an-address");
        type(signUp, R.id.sign_up_create_password, "abc");
        type(signUp, R.id.sign_up_verify_password, "abd");
        type(signUp, R.id.sign_up_device_name, " ");
        signUp.findViewById(R.id.sign_up_next).performClick();

        for (int error : new int[] {R.id.sign_up_first_name_error_message, R.id.sign_up_last_name_error_message,
                R.id.sign_up_user_id_error_message, R.id.sign_up_password_error_message,
                R.id.sign_up_password_verify_error_message, R.id.sign_up_devicename_verify_error_message}) {
            // The view's resource entry name is the assertion message, so a failure names the
            // error view that stayed hidden.
            assertEquals(signUp.getResources().getResourceEntryName(error), View.VISIBLE,
                    signUp.findViewById(error).getVisibility());
        }
        // Failed checks must not lead on to the questions screen.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
