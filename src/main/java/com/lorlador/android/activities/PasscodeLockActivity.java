/*
 * Shows a four-digit keypad screen that creates a passcode by entry and confirmation when none is
 * stored, and otherwise checks the entered code against the stored one. Each keypad click writes
 * one digit into the focused field. The TextWatcher shared by all four fields then calls
 * focusOnNextField, which moves focus to the first empty field or, once all four are filled,
 * evaluates the code. mCurrentFocusedField is shared by the focus listener, the keypad, backspace
 * and the reset logic. mPasscode holds the first entry between the two creation steps.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;

public class PasscodeLockActivity extends CheckPasscodeLockFragmentActivity {
    private static final String TAG = PasscodeLockActivity.class.getSimpleName();
    public static final String INTENT_ACTION_NEW_PASSCODE = "NEW_PASSCODE";
    public static final String INTENT_ACTION_DISABLE_PASSCODE = "DISABLE_PASSCODE";
    public static final String INTENT_ACTION_CONFIRM_PASSCODE = "CONFIRM_PASSCODE";

    private ApplicationPreferences mPrefs;
    private TextView mTitle;
    private TextView mErrorMessage;
    private ImageView mLogo;

    // Number Pad Buttons

    private Button mNumberPad0;
    private Button mNumberPad1;
    private Button mNumberPad2;
    private Button mNumberPad3;
    private Button mNumberPad4;
    private Button mNumberPad5;
    private Button mNumberPad6;
    private Button mNumberPad7;
    private Button mNumberPad8;
    private Button mNumberPad9;
    private ImageButton mBackSpace;

    // Passcode Fields

    private EditText mPasscode1;
    private EditText mPasscode2;
    private EditText mPasscode3;
    private EditText mPasscode4;
    private EditText[] mPasscodeArray;
    /**
     * The field the next keypad digit is written into. It starts at the first field and is updated
     * by the focus listener, focusOnNextField, resetPasscodeFields and backSpacePressed.
     */
    private EditText mCurrentFocusedField;

    /**
     * The first entry while a new code is being created. Null means the next complete entry is
     * treated as a first entry; it goes back to null after a mismatch.
     */
    private String mPasscode;
    /**
     * Set only when a stored code exists and the intent action is DISABLE_PASSCODE. A correct
     * entry then also clears the stored code, and back is allowed.
     */
    private boolean mDisablePasscode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_screen);
        mPrefs = new ApplicationPreferences(this);

        mTitle = (TextView) findViewById(R.id.passcode_title);
        mErrorMessage = (TextView) findViewById(R.id.passcode_error_message);
        // A null stored code selects creation mode. Otherwise the screen verifies, and the intent
        // action decides whether a correct code also removes the lock.
        if (mPrefs.getPasscodeLock() == null) {
            setPasscodeTitle(getString(R.string.passcode_new_title));
        } else {
            String action = getIntent().getAction();
            if (action != null) {
                if (action.equals(INTENT_ACTION_DISABLE_PASSCODE)) {
                    mDisablePasscode = true;
                }
            }
            setupLogo();
            setPasscodeTitle(getString(R.string.passcode_disable_title));
        }
        setupPasscodeFields();
        setupNumberPad();
    }

    private void setupLogo() {
        mLogo = (ImageView) findViewById(R.id.passcode_logo);
    }

    private void setPasscodeTitle(String title) {
        mTitle.setText(title);
    }

    private void setErrorMessage(String message) {
        mErrorMessage.setText(message);
        mErrorMessage.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        // INVISIBLE rather than GONE keeps the message's space, so the layout does not shift when
        // errors appear and disappear.
        mErrorMessage.setVisibility(View.INVISIBLE);
    }

    private void setupNumberPad() {
        mNumberPad0 = (Button) findViewById(R.id.number_pad_0);
        mNumberPad1 = (Button) findViewById(R.id.number_pad_1);
        mNumberPad2 = (Button) findViewById(R.id.number_pad_2);
        mNumberPad3 = (Button) findViewById(R.id.number_pad_3);
        mNumberPad4 = (Button) findViewById(R.id.number_pad_4);
        mNumberPad5 = (Button) findViewById(R.id.number_pad_5);
        mNumberPad6 = (Button) findViewById(R.id.number_pad_6);
        mNumberPad7 = (Button) findViewById(R.id.number_pad_7);
        mNumberPad8 = (Button) findViewById(R.id.number_pad_8);
        mNumberPad9 = (Button) findViewById(R.id.number_pad_9);
        mBackSpace = (ImageButton) findViewById(R.id.number_pad_backspace);

        mNumberPad0.setOnClickListener(mNumberPadListener);
        mNumberPad1.setOnClickListener(mNumberPadListener);
        mNumberPad2.setOnClickListener(mNumberPadListener);
        mNumberPad3.setOnClickListener(mNumberPadListener);
        mNumberPad4.setOnClickListener(mNumberPadListener);
        mNumberPad5.setOnClickListener(mNumberPadListener);
        mNumberPad6.setOnClickListener(mNumberPadListener);
        mNumberPad7.setOnClickListener(mNumberPadListener);
        mNumberPad8.setOnClickListener(mNumberPadListener);
        mNumberPad9.setOnClickListener(mNumberPadListener);
        mBackSpace.setOnClickListener(mNumberPadListener);
    }

    private void setupPasscodeFields() {
        mPasscode1 = (EditText) findViewById(R.id.passcode_field_1);
        mPasscode2 = (EditText) findViewById(R.id.passcode_field_2);
        mPasscode3 = (EditText) findViewById(R.id.passcode_field_3);
        mPasscode4 = (EditText) findViewById(R.id.passcode_field_4);

        mPasscode1.setOnFocusChangeListener(mFieldFocusedListener);
        mPasscode2.setOnFocusChangeListener(mFieldFocusedListener);
        mPasscode3.setOnFocusChangeListener(mFieldFocusedListener);
        mPasscode4.setOnFocusChangeListener(mFieldFocusedListener);

        // TYPE_NULL stops the soft keyboard from editing the fields, so digits only arrive through
        // the keypad listener.
        mPasscode1.setInputType(InputType.TYPE_NULL);
        mPasscode2.setInputType(InputType.TYPE_NULL);
        mPasscode3.setInputType(InputType.TYPE_NULL);
        mPasscode4.setInputType(InputType.TYPE_NULL);

        mPasscode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasscode2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasscode3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasscode4.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // The one watcher on every field means any change to any field, including clearing it,
        // runs focusOnNextField.
        mPasscode1.addTextChangedListener(mPasscodeTextWatcher);
        mPasscode2.addTextChangedListener(mPasscodeTextWatcher);
        mPasscode3.addTextChangedListener(mPasscodeTextWatcher);
        mPasscode4.addTextChangedListener(mPasscodeTextWatcher);

        // The array order sets both the digit order in getPasscode and the order in which
        // focusOnNextField searches for empty fields.
        mPasscodeArray = new EditText[] {
                mPasscode1, mPasscode2, mPasscode3, mPasscode4
        };
        mCurrentFocusedField = mPasscode1;
    }

    /**
     * Joins the four fields in array order and trims the result. For example, "1", "2", "3", "4"
     * gives "1234". An empty field adds nothing, so a partly filled set gives a shorter string.
     */
    private String getPasscode() {
        StringBuilder tmp = new StringBuilder();

        for (int i = 0; i < 4; i++) {
            EditText et = mPasscodeArray[i];
            tmp.append(et.getText());
        }
        return tmp.toString().trim();
    }

    /**
     * Each setText("") fires the watcher. The re-entrant focusOnNextField calls find an empty
     * field and return before evaluating anything; then focus is put back on the first field.
     */
    private void resetPasscodeFields() {
        for (int i = 0; i < 4; i++) {
            mPasscodeArray[i].setText("");
        }

        mCurrentFocusedField = mPasscodeArray[0];
        mCurrentFocusedField.requestFocus();
    }

    /**
     * Example: digits in fields 0 and 1 with focus on empty field 2 steps back and clears field 1.
     * If the focused field holds a digit, it is cleared in place. At index 0 the first field is
     * cleared whether or not it is empty.
     */
    private void backSpacePressed() {
        int currentIndex = getCurrentFocusedFieldIndex();

        // An empty current field means the last digit sits in the field before it, so step back
        // before clearing. Clearing then makes the watcher focus the cleared field.
        if (currentIndex != 0 && mPasscodeArray[currentIndex].getText().toString().trim().equals("")) {
            currentIndex--;
            mCurrentFocusedField = mPasscodeArray[currentIndex];
        }
        mPasscodeArray[currentIndex].setText("");
        mCurrentFocusedField.requestFocus();
    }

    /**
     * Falls back to 0 when the tracked field matches none in the array.
     */
    private int getCurrentFocusedFieldIndex() {
        int currentIndex = 0;

        for (int i = 0; i < 4; i++) {
            if (mCurrentFocusedField == mPasscodeArray[i]) {
                currentIndex = i;
                break;
            }
        }
        return currentIndex;
    }

    /**
     * Runs after every field change. It first searches forward from the focused field, then from
     * the start, and only when all four fields are filled does it compare or store the code.
     */
    private void focusOnNextField() {
        int currentFocusedIndex = getCurrentFocusedFieldIndex();

        for (int i = currentFocusedIndex; i < 4; i++) {
            EditText text = mPasscodeArray[i];
            if (mPasscodeArray[i].getText().toString().trim().equals("")) {
                mCurrentFocusedField = mPasscodeArray[i];
                mCurrentFocusedField.requestFocus();
                return;
            }
        }

        // The wrap-around search catches an empty field before the focused one. For example, if
        // focus was tapped onto field 3 while field 1 was still empty, typing into field 3 moves
        // focus back to field 1.
        for (int i = 0; i < 4; i++) {
            if (mPasscodeArray[i].getText().toString().trim().equals("")) {
                mCurrentFocusedField = mPasscodeArray[i];
                mCurrentFocusedField.requestFocus();
                return;
            }
        }

        // Reached only when all four fields hold a digit.
        String storedPasscode = mPrefs.getPasscodeLock();
        if (storedPasscode != null) {
            // Read before resetPasscodeFields runs, because the reset empties the fields the code
            // is built from.
            String enteredPasscode = getPasscode();
            if (storedPasscode.equals(enteredPasscode)) {
                if (mDisablePasscode) {
                    mPrefs.resetPasscodeLock();
                }
                finish();
            } else {
                mPasscode = null;
                resetPasscodeFields();
                setErrorMessage(getString(R.string.passcode_incorret_error_message));
            }
        } else {
            if (mPasscode == null) {
                // The first entry is captured before the reset clears the fields. The watcher
                // calls fired by the reset return early on empty fields, so they cannot treat the
                // cleared screen as a confirmation.
                mPasscode = getPasscode();
                resetPasscodeFields();
                setPasscodeTitle(getString(R.string.passcode_confirm_title));
                hideErrorMessage();
            } else {
                String confirmPasscode = getPasscode();
                // On a mismatch the whole creation restarts: mPasscode goes back to null and the
                // title returns to the new-passcode prompt.
                if (mPasscode.equals(confirmPasscode)) {
                    mPrefs.setPasscodeLock(mPasscode);
                    finish();
                } else {
                    mPasscode = null;
                    resetPasscodeFields();
                    setPasscodeTitle(getString(R.string.passcode_new_title));
                    setErrorMessage(getString(R.string.passcode_incorret_error_message));
                }
            }
        }
    }

    private View.OnFocusChangeListener mFieldFocusedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only focus gains are recorded, so a tap or a requestFocus call moves the insertion
            // point.
            if (hasFocus) {
                mCurrentFocusedField = (EditText) v;
            }
        }
    };

    private View.OnClickListener mNumberPadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps the button id to its digit; any unmatched id keeps the "0" default. Backspace
            // returns early, so no digit is written for it.
            int id = v.getId();
            String passcode = "0";

            switch (id) {
            case R.id.number_pad_1:
                passcode = "1";
                break;
            case R.id.number_pad_2:
                passcode = "2";
                break;
            case R.id.number_pad_3:
                passcode = "3";
                break;
            case R.id.number_pad_4:
                passcode = "4";
                break;
            case R.id.number_pad_5:
                passcode = "5";
                break;
            case R.id.number_pad_6:
                passcode = "6";
                break;
            case R.id.number_pad_7:
                passcode = "7";
                break;
            case R.id.number_pad_8:
                passcode = "8";
                break;
            case R.id.number_pad_9:
                passcode = "9";
                break;
            case R.id.number_pad_0:
                passcode = "0";
                break;
            case R.id.number_pad_backspace:
                backSpacePressed();
                return;
            default:
                break;
            }

            // setText replaces the field's content, so each field holds at most one digit.
            // Example: pressing 7 with focus on field 2 sets it to "7", and the watcher then moves
            // to field 3 or evaluates the code.
            mCurrentFocusedField.setText(passcode);
        }
    };

    private TextWatcher mPasscodeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // Fires for both digit entry and clearing, which is why resets and backspace also pass
            // through focusOnNextField.
            focusOnNextField();
        }
    };

    @Override
    public void onBackPressed() {
        // Back is swallowed when isUsingPasscodeLock() is true and the screen is not in disable
        // mode, so the lock cannot be dismissed without the code.
        if (!mPrefs.isUsingPasscodeLock() || mDisablePasscode) {
            super.onBackPressed();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }
}
