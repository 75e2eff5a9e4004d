/*
 * Runs an OAuth2 authorization-code login inside a WebView and ends with a result code for the
 * caller. onCreate builds the authorize URL and loads it, and LorladorWebViewClient watches each
 * navigation. A redirect carrying a code starts the token request, one carrying error_code asks
 * the request manager for a message, and a native-signup link opens SignUpActivity. A successful
 * token request adds the sign-in dialog, whose LoginListener callbacks finish the activity or show
 * an error. ErrorMessageReceived shows error text and reloads the authorize page; String events
 * from the event bus reach it only between onStart and onStop.
 */
package com.lorlador.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

/**
 * Activity which hosts the Browser Object for Login/signUp. While pages
 * load the user is shown a progress bar indicating the application is
 * processing the sign in/Sign Up steps.
 */
public class WebViewLoginActivity extends  AppCompatActivity implements LorladorSignInFragment.LoginListener
{
    private static final String TAG = WebViewLoginActivity.class.getSimpleName();

    /**
     * Query parameter name that is checked for in redirect URLs and then read from the parsed
     * query parameters.
     */
    private static final String ERROR_CODE = "error_code";

    private ProgressBar mProgressBar;

    private WebView mWebView;

    /**
     * Kept so that the error dialog's button and timer can reload the same start page.
     */
    private String mOauthUrlString;

    /**
     * Held in a field so that the delayed runnable and onDestroy can reach the dialog most
     * recently shown.
     */
    private MaterialDialog mErrorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_webview_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        Uri.Builder mUriBuilder = Uri.parse(LorladorUtil.getHost(this))
                .buildUpon();
        mUriBuilder.appendEncodedPath("v2/oauth2/authorize")
                .appendQueryParameter("client_id", TurnkeyConfig.getAppId(this))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", "http://localhost/login")
                .appendQueryParameter("_partner", "android");
        mOauthUrlString = mUriBuilder.build().toString();
        LogUtil.d(TAG, "The webview is loading url " + mOauthUrlString);
        mWebView.loadUrl(mOauthUrlString);
        mWebView.setWebViewClient(new LorladorWebViewClient(this));
    }

    /**
     * The parsed response is not read here; its only effect is adding the sign-in dialog.
     * Committing with state loss keeps a response that arrives after onSaveInstanceState from
     * throwing.
     */
    Response.Listener<JsonReader> loginTokenSuccessListener = new Response.Listener<JsonReader>() {
        @Override
        public void onResponse(JsonReader response) {
            LorladorSignInFragment signInFragment = LorladorSignInFragment.newInstance(null, false);
            getFragmentManager().beginTransaction();
            getSupportFragmentManager().beginTransaction().add(signInFragment, null).commitAllowingStateLoss();
        }
    };

    Response.ErrorListener loginTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            Log.d(TAG, "Error is called " + error.getMessage());
            // Tells the user and reloads the authorize page, as a server error code does.
            ErrorMessageReceived(getString(R.string.dialog_login_error));
        }
    };

    @Override
    public void loginSuccess(final boolean isNewUser) {
        // The caller tells sign-up (2001) from an existing-account login (2003) by the result code
        // alone.
        int resultCode;
        if (isNewUser) {
            resultCode = 2001;
        } else {
            resultCode = 2003;
        }

        setResult(resultCode);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-up started from the page ends this screen as a new user.
        if (requestCode == 2000 && resultCode == 2001) {
            loginSuccess(true);
        }
    }

    @Override
    public void loginFailed(String message) {
        // Commits with state loss for the same reason as the token success listener, since this
        // callback may come after the activity state is saved.
        ErrorAlertDialogFragment errorDialog = ErrorAlertDialogFragment.newInstance(null, message, false);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(errorDialog, null).commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        // The subscriber method only receives bus events while the activity is started.
        super.onStart();
        // Registering event bus
        LorladorApplication.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister event bus
        LorladorApplication.getEventBus().unregister(this);
    }


    private class LorladorWebViewClient extends WebViewClient
    {
        /**
         * Used for the host, the app secret and the request manager singleton.
         */
        private Context mContext;

        public LorladorWebViewClient(Context context)
        {
            mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d(TAG, "The url loading is " + url);
            // Returning true tells the WebView that the app handled the URL, so the localhost
            // redirect target and the sign-up link are never loaded as pages.
            boolean result = true;
            if (url.startsWith("http://localhost/login")) {
                if (url.contains("/login?code=")) {
                    final String paramName = "code";
                    // Extracting the auth code
                    int indexOfParam = url.indexOf(paramName);
                    String authCode = url.substring(indexOfParam + paramName.length() + 1);
                    String tokenReqUrl = Uri.parse(LorladorUtil.getHost(mContext))
                            .buildUpon().appendEncodedPath("v2/oauth2/token").toString();
                    HashMap<String, String> queryParamMap = new HashMap<String, String>();
                    queryParamMap.put("device_name", LorladorUtil.getDeviceName());
                    queryParamMap.put("grant_type", "authorization_code");
                    queryParamMap.put("code", authCode);
                    queryParamMap.put("redirect_uri", "http://localhost/login");
                    queryParamMap.put("client_secret",
                            TurnkeyConfig.getAppSecret(mContext));
                    // Exchanges the code for a token; on success loginTokenSuccessListener opens
                    // the sign-in dialog, on failure loginTokenErrorListener shows an error and
                    // reloads the authorize page.
                    VolleyRequestManager.getInstance(mContext).getLoginToken(tokenReqUrl, queryParamMap,
                            loginTokenSuccessListener, loginTokenErrorListener);

                } else {
                    // The progress bar stays visible until ErrorMessageReceived hides it.
                    if (url.contains(ERROR_CODE)) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        String errorCode = LorladorUtil.getQueryParams(url).get(ERROR_CODE);
                        if(errorCode != null) {
                            VolleyRequestManager.getInstance(mContext).getErrorMessage(errorCode);
                        }
                    } else {
                        // Any other localhost/login URL gets the default handling.
                        result = super.shouldOverrideUrlLoading(view, url);
                    }
                }
            } else if (url.contains("native-signup")) {
                // This is used when user clicks on the Sign up button.
                Intent signUp = new Intent(mContext, SignUpActivity.class);
                // Request code 2000 is the one onActivityResult checks for.
                startActivityForResult(signUp, 2000);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Null checks guard against page callbacks arriving when the view lookup did not find
            // a progress bar.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void ErrorMessageReceived(String errorMsg) {
        if( mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        mErrorDialog = new MaterialDialog.Builder(this)
                .content(errorMsg)
                .cancelable(false)
                .positiveText(getString(R.string.drawer_close))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        mWebView.loadUrl(mOauthUrlString);
                        dialog.dismiss();

                    }
                }).build();
        mErrorDialog.show();

        // Set the handler to dismiss the error dialog
        // and reload the main page
        Handler mHandler = new Handler(Looper.getMainLooper());

        // Runs on the main looper after 4000 ms. If the user has already pressed the button,
        // isShowing is false and no second reload happens. The check reads the field, so it
        // applies to whichever dialog was shown last.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mErrorDialog != null && mErrorDialog.isShowing()) {
                    mErrorDialog.dismiss();
                    mWebView.loadUrl(mOauthUrlString);
                }
            }
        }, 4000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity window. Clearing the field
        // makes a pending timer skip its dismiss and reload.
        if(mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

}
