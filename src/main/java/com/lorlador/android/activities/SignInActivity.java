/*
 * Shows a sign-in form and, once both fields are non-blank, hands the user id, password, device
 * details and app version to a LorladorSignInFragment dialog. The activity implements that
 * fragment's LoginListener, so outcomes arrive in loginSuccess (which sets result 2003, or 2001
 * for a new user, and finishes) or loginFailed (which shows an error dialog). An optional
 * "logout_with_message" extra is shown in an error dialog when the screen opens. Each onResume
 * checks for a stored access token and, if one exists, jumps to FileStructureActivity. A sign-up
 * started with request code 2000 that returns 2001 counts as a new-user success.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

/**
 * Sign in screen.<br/>
 * If an access token is already stored, the user is forwarded straight to the File Structure Activity.
 * 
 * 
 */
public class SignInActivity extends SecretMenuListenerActivity implements LorladorSignInFragment.LoginListener {

    /**
     * Log tag used by loginFailed.
     */
    private static final String TAG = "SignInActivity";

    private EditText mUsername;
    private EditText mPassword;
    private TextView mForgotPassword;
    private Button mLogin;
    private TextView mSignUp;
    /**
     * True only when the launching intent carries the "logout_with_message" key; checked at the
     * end of onCreate to decide whether the message dialog is shown.
     */
    private boolean mShowMessage = false;
    private String mLoginMessage;
    /**
     * Created in onCreate and read in onResume for the access token and email; the lifecycle runs
     * onCreate first, so it is set by then.
     */
    private ApplicationPreferences mPrefs;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Forces the activity/screen to not show the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The requestWindowFeature call above comes before super.onCreate and setContentView
        // because window features must be requested before any content is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_screen);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Check to see if there is a message to bring up with Sign In
            mShowMessage = extras.containsKey("logout_with_message");
            if (mShowMessage) {
                // containsKey is true even when the key maps to null, so mLoginMessage can still
                // be null here and is passed on as-is.
                mLoginMessage = extras.getString("logout_with_message");
            }
        }

        mPrefs = new ApplicationPreferences(getApplicationContext());

        // Grab UI elements to validate and set up the Listeners.
        mUsername = (EditText) findViewById(R.id.sign_in_user_id);
        // The same field feeds authFields.mEmail whether it holds a phone number or an email
        // address; only the keyboard type changes.
        mUsername.setInputType((TurnkeyConfig.useMobileNumber(this))
                ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        mPassword = (EditText) findViewById(R.id.sign_in_password);

        mForgotPassword = (TextView) findViewById(R.id.sign_in_forgot_password);
        // When a forgot-password link is configured, it is passed as a format argument into the
        // string resource; otherwise the resource is used unformatted. The text is then parsed as
        // HTML.
        String text = (!TurnkeyConfig.getForgotPasswordLink(this).isEmpty())
                ? getString(R.string.sign_in_forgot_password,
                TurnkeyConfig.getForgotPasswordLink(this)) :
                getString(R.string.sign_in_forgot_password);
        mForgotPassword.setText(Html.fromHtml(text));
        // Without LinkMovementMethod, links parsed from the HTML would show but would not respond
        // to taps.
        mForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        mForgotPassword.setLinkTextColor(getResources().getColor(R.color.primary));

        mLogin = (Button) findViewById(R.id.sign_in_login);
        mLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The user id is trimmed but the password is not, so spaces around a password are
                // sent as typed, and a password of only spaces passes checkFields.
                String userid = mUsername.getText().toString().trim();
                String password = mPassword.getText().toString();

                // Check to see that they're not blank, but other than that do nothing.
                if (checkFields(userid, password)) {
                    AuthenticationFields authFields = new AuthenticationFields();
                    authFields.mEmail = userid;
                    authFields.mPassword = password;
                    // Device and carrier details are gathered on each tap, so they reflect the
                    // state at the moment of sign-in.
                    authFields.mCarrier = LorladorUtil.getDeviceCarrierName(SignInActivity.this);
                    authFields.mManufacturer = LorladorUtil.getDeviceManufacturer();
                    authFields.mSDKVersion = Integer.toString(LorladorUtil.getSDKVersion());
                    authFields.mModelName = LorladorUtil.getDeviceModelName();
                    // Determine the version of the app.
                    String app_version = "";
                    // If the package lookup fails, app_version stays an empty string and sign-in
                    // still goes ahead.
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        if (pInfo != null) {
                            app_version = pInfo.versionName;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    authFields.mAppVersion = app_version;

                    // The dialog is shown on this activity's fragment manager; its results come
                    // back through the LoginListener methods below.
                    LorladorSignInFragment f = LorladorSignInFragment.newInstance(authFields, false);

                    getSupportFragmentManager().beginTransaction();
                    f.show(getSupportFragmentManager(), null);
                } 
                else {
                    // The message is formatted with the user-id hint string, so it names the field
                    // the same way the form does.
                    Snackbar.make(findViewById(R.id.sign_in_parent_layout),
                            getString(R.string.sign_in_user_id_password_blank,
                                    getString(R.string.sign_in_user_id_hint)),Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Determine if the "need an account? sign up!" functionality is enabled/shown.
        if (TurnkeyConfig.allowAccountCreation(this)) {
            // The two parts get separate colour spans, gray for the question and primary for the
            // action. TextUtils.concat keeps those spans, so one TextView shows both colours.
            Spannable noAccount = new SpannableString(getString(R.string.sign_in_need_an_account));
            noAccount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)),
                    0, noAccount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            Spannable signUp = new SpannableString(getString(R.string.sign_in_sign_up));
            signUp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)),
                    0, signUp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            mSignUp = (TextView) findViewById(R.id.sign_in_need_account);
            mSignUp.setVisibility(View.VISIBLE);
            mSignUp.setText(TextUtils.concat(noAccount, signUp));
            mSignUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("Login_Createafreeaccount_v1");
                    Intent signUp = new Intent(SignInActivity.this, SignUpActivity.class);
                    // Request code 2000 is the one onActivityResult checks for.
                    SignInActivity.this.startActivityForResult(signUp, 2000);
                }
            });
        } else {
            // Hide the sign up text (this is disabled).
            findViewById(R.id.sign_in_need_account).setVisibility(View.INVISIBLE);
        }

        if (mShowMessage) {
            ErrorAlertDialogFragment error = ErrorAlertDialogFragment.newInstance(null, mLoginMessage, false);
            // commitAllowingStateLoss avoids the exception a plain commit throws after the state
            // has been saved; the dialog may then be lost if the activity is restored.
            getSupportFragmentManager().beginTransaction().add(error, null).commitAllowingStateLoss();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Grab the "access token" and the logged in account (if there is one, then instantly switch
        // over to the File Structure Activity.
        String email = mPrefs.getEmail();
        // Because this check is in onResume, it also runs when the user returns to this screen,
        // not only on first open. finish removes sign-in from the back stack.
        if (mPrefs.getAccessToken() != null) {
            if (TurnkeyConfig.allowAnalytics(this)) {
                // Registers with Flurry Analytics and counts session by User ID
                FlurryAgent.setUserId(email);
            }
            Intent next = new Intent(SignInActivity.this, FileStructureActivity.class);
            SignInActivity.this.startActivity(next);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-up result 2001 is handled; any other result leaves the user on the sign-in
        // screen.
        switch (requestCode) {
            case 2000:
                switch (resultCode) {
                    case 2001:
                        loginSuccess(true);
                        break;
                }
                break;
        }
    }

    /**
     * Because the caller trims the user id, "   " becomes "" and fails, while a password of "   "
     * passes.
     */
    private boolean checkFields(String userid, String password) {

        // Check given parameters for being non-null and non-empty
        if (userid == null || userid.equals("") || password == null || password.equals("")) {
            return false;
        }

        return true;
    }

    @Override
    public void loginSuccess(boolean newUser) {
        // must have successfully authenticated. Let the calling activity know
        int resultCode = (newUser) ? 2001 : 2003;
        // The caller gets 2001 or 2003 only if it started this activity for a result; otherwise
        // the code is not used.
        setResult(resultCode);
        finish();
    }

    @Override
    public void loginFailed(String errorMessage) {
        LogUtil.d(TAG, "Login Failed " +errorMessage);
        ErrorAlertDialogFragment errorDialog = ErrorAlertDialogFragment.newInstance(null, errorMessage, false);
        // Uses commitAllowingStateLoss for the same reason as the logout message dialog in
        // onCreate.
        getSupportFragmentManager().beginTransaction().add(errorDialog, null).commitAllowingStateLoss();
    }

}
