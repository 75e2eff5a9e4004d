/*
 * Collects sign-up details, hiding the name, email and mobile fields that TurnkeyConfig turns off.
 * When Next is pressed, it checks every shown field and makes each field's error label visible
 * when that field fails. When every check passes, it packs the values, plus an optional
 * "intro_promo_aid" extra, into AuthenticationFields and starts SecurityQuestionsActivity with
 * request code 2000. A 2001 result from there is passed back to the caller as 2001 and closes this
 * screen. A 2002 result returns focus to the user-id field. The device-name field is prefilled
 * from LorladorUtil.getDeviceName.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.utils.ValidationUtils;

/**
 * Handles the "Sign up" user interface stuff for Lorlador (Turnkey) account creation + verification. 
 * 
 * 
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mUserId;
    private EditText mPassword;
    private EditText mPasswordVerify;
    private EditText mDeviceName;
    private EditText mMobileNumber;
    private Button mNext;
    
    private TextView mUserIdErrorMessage;
    private TextView mPasswordErrorMessage;
    private TextView mPasswordVerifyErrorMessage;
    private TextView mDeviceNameErroMessage;
    private TextView mFirstNameErrorMessage;
    private TextView mLastNameErrorMessage;
    private TextView mMobileErrorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Forces the activity/screen to not show the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_screen);
        // Declared final so the click listener can read its extras later, when Next is tapped.
        final Intent intent = getIntent();

        // Grab UI elements to validate and set up the Listeners.
        mFirstName = (EditText) findViewById(R.id.sign_up_first_name);
        mLastName = (EditText) findViewById(R.id.sign_up_last_name);
        mUserId = (EditText) findViewById(R.id.sign_up_user_id);
        mPassword = (EditText) findViewById(R.id.sign_up_create_password);
        mPasswordVerify = (EditText) findViewById(R.id.sign_up_verify_password);
        mDeviceName = (EditText) findViewById(R.id.sign_up_device_name);
        mMobileNumber = (EditText) findViewById(R.id.sign_up_mobile_number);

        // Set visibility of textfields based on the Turnkey configuration
        mFirstName.setVisibility(TurnkeyConfig.showFirstName(this) ? View.VISIBLE : View.GONE);
        mLastName.setVisibility(TurnkeyConfig.showLastName(this) ? View.VISIBLE : View.GONE);
        mUserId.setVisibility(TurnkeyConfig.showEmail(this) ? View.VISIBLE : View.GONE);
        mMobileNumber.setVisibility(
                TurnkeyConfig.useMobileNumber(this) ? View.VISIBLE : View.GONE);

        mUserIdErrorMessage = (TextView) findViewById(R.id.sign_up_user_id_error_message);
        mPasswordErrorMessage = (TextView) findViewById(R.id.sign_up_password_error_message);
        mPasswordVerifyErrorMessage = (TextView) findViewById(
                R.id.sign_up_password_verify_error_message);
        mDeviceNameErroMessage = (TextView) findViewById(R.id.sign_up_devicename_verify_error_message);
        mFirstNameErrorMessage = (TextView) findViewById(R.id.sign_up_first_name_error_message);
        mLastNameErrorMessage = (TextView) findViewById(R.id.sign_up_last_name_error_message);
        // Unlike the other labels, this one's text is set in verifyAll from the partner
        // mobile-number check.
        mMobileErrorMessage = (TextView) findViewById(R.id.mobile_number_error);
        
        mNext = (Button) findViewById(R.id.sign_up_next);
        mNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // verifyAll runs every check even after one fails, so all error labels update at
                // once.
                if (verifyAll()) {
                    AuthenticationFields authFields = new AuthenticationFields();
                    authFields.mFirstName = mFirstName.getText().toString().trim();
                    authFields.mLastName = mLastName.getText().toString().trim();
                    authFields.mEmail = mUserId.getText().toString().trim();
                    // The password is not trimmed, which matches how SignInActivity sends it.
                    authFields.mPassword = mPassword.getText().toString();
                    authFields.mDeviceName = mDeviceName.getText().toString().trim();
                    authFields.mPhoneNumber = mMobileNumber.getText().toString().trim();

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        if (extras.containsKey("intro_promo_aid")) {
                            authFields.mAid = extras.getString("intro_promo_aid");
                        }
                    }

                    Intent security = new Intent(SignUpActivity.this, SecurityQuestionsActivity.class);
                    security.putExtra("auth_fields", authFields);
                    // Request code 2000 matches the case in onActivityResult.
                    SignUpActivity.this.startActivityForResult(security, 2000);
                }
            }
        });
        // Prefilled after setup but still editable; verifyDeviceName rejects it if the user clears
        // it.
        mDeviceName.setText(LorladorUtil.getDeviceName());

        // Do Google Analytics of 'Sign up' view
        VolleyRequestManager.getInstance(getApplicationContext()).
                sendGoogleAnalytics("Signup_view");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2000:
                switch (resultCode) {
                    case 2001:
                        // Passes 2001 on to SignInActivity, whose onActivityResult treats it as a
                        // new-user sign-in.
                        setResult(2001);
                        finish();
                        break;
                    case 2002:
                        // Returns focus to the user-id field so it can be edited.
                        mUserId.requestFocus();
                        break;
                }
                break;
        }
    }

    // Checks to verify that the Password is >= 6 characters
    private boolean verifyPasswordLength() {
        boolean valid = false;
        String password = mPassword.getText().toString();
        // Untrimmed length: "abc12" (5) shows the error and returns false, while "abc123" (6)
        // passes. Spaces count toward the length.
        if (password.length() < 6) {
            mPasswordErrorMessage.setVisibility(View.VISIBLE);
        } else {
            mPasswordErrorMessage.setVisibility(View.INVISIBLE);
            valid = true;
        }
        return valid;
    }

    // Checks to verify that the Confirm Password is valid
    private boolean verifyConfirmPassword() {
        boolean valid = false;
        String password = mPassword.getText().toString();
        String passwordVerify = mPasswordVerify.getText().toString();
        // Exact, case-sensitive comparison. Two empty fields count as matching, but the length
        // check still fails them.
        if (!password.equals(passwordVerify)) {
            mPasswordVerifyErrorMessage.setVisibility(View.VISIBLE);
        } else {
            mPasswordVerifyErrorMessage.setVisibility(View.INVISIBLE);
            valid = true;
        }
        return valid;
    }

    // Checks to verify that the Device Name is not blank
    private boolean verifyDeviceName() {
        boolean valid = true;
        String deviceName = mDeviceName.getText().toString().trim();
        // Trimmed first, so a name of only spaces shows the error.
        if (deviceName.equals("")) {
            valid = false;
            mDeviceNameErroMessage.setVisibility(View.VISIBLE);
        } else {
            mDeviceNameErroMessage.setVisibility(View.INVISIBLE);
        }
        return valid;
    }

    // Checks to verify that everything is valid
    private boolean verifyAll() {
        // Starts true and only ever becomes false; there is no early return, so each error label
        // updates on every call.
        boolean valid = true;
        // check first_name
        if (TurnkeyConfig.showFirstName(this)) {
            String firstName = mFirstName.getText().toString().trim();
            if (!ValidationUtils.isValidName(firstName)) {
                valid = false;
                mFirstNameErrorMessage.setVisibility(View.VISIBLE);
            } else {
                // Field errors here are hidden with GONE, while the password and device-name
                // labels use INVISIBLE and keep their space.
                mFirstNameErrorMessage.setVisibility(View.GONE);
            }
        }

        // check last_name
        if (TurnkeyConfig.showLastName(this)) {
            String lastName = mLastName.getText().toString().trim();
            if (!ValidationUtils.isValidName(lastName)) {
                valid = false;
                mLastNameErrorMessage.setVisibility(View.VISIBLE);
            } else {
                mLastNameErrorMessage.setVisibility(View.GONE);
            }
        }

        // check email
        if (TurnkeyConfig.showEmail(this)) {
            String email = mUserId.getText().toString().trim();
            if (!ValidationUtils.isValidEmail(email)) {
                valid = false;
                mUserIdErrorMessage.setVisibility(View.VISIBLE);
            } else {
                mUserIdErrorMessage.setVisibility(View.GONE);
            }
        }

        // check mobile number
        if (TurnkeyConfig.useMobileNumber(this)) {
            // check format
            String phoneNumber = mMobileNumber.getText().toString().trim();
            // Both branches call validatePartnerMobileNum. A format failure is always invalid and
            // shows whatever partner message comes back. A format pass is invalid only when that
            // message is non-empty. For example, a well-formed number with an empty partner
            // message hides the label and stays valid.
            if (!ValidationUtils.isValidPhoneNumber(phoneNumber)) {
                valid = false;
                String errorMessage = ValidationUtils.validatePartnerMobileNum(this, phoneNumber);
                mMobileErrorMessage.setText(errorMessage);
                mMobileErrorMessage.setVisibility(View.VISIBLE);
            } else {
                String errorMessage = ValidationUtils.validatePartnerMobileNum(this, phoneNumber);
                mMobileErrorMessage.setText(errorMessage);
                // An empty message means the partner check passed.
                if (errorMessage.isEmpty()) {
                    mMobileErrorMessage.setVisibility(View.GONE);
                } else {
                    mMobileErrorMessage.setVisibility(View.VISIBLE);
                    valid = false;
                }
            }
        }

        // check password
        if (!(verifyPasswordLength() & verifyConfirmPassword())) {
            valid = false;
        }

        // Checked last and regardless of earlier failures, so its label updates along with the
        // rest.
        if(!verifyDeviceName()) {
            valid = false;
        }

        return valid;
    }
}
