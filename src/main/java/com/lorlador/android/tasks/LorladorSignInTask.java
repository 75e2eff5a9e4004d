/*
 * Signs the user in on a background thread and reports the outcome to a LorladorSignInFragment.
 * With OAuth login configured, success only means an access token is already stored. Otherwise the
 * device name is added to the credentials and the API authenticates them. A successful sign-in
 * then fetches the profile, the user content URL and the analytic IDs. doInBackground returns an
 * error message or null, and onPostExecute calls loginSuccess or loginFailed on the fragment
 * before dismissing it.
 */
package com.lorlador.android.tasks;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;

public class LorladorSignInTask extends AsyncTask<AuthenticationFields, Void, String> {

    private final static String TAG = LorladorSignInTask.class.getSimpleName();
    private DialogFragment mDialog;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the UI thread.
     */
    private boolean mLoginSuccess = false;

    public LorladorSignInTask(DialogFragment fragment, boolean socialAuth){
        this.mDialog = fragment;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(AuthenticationFields... params) {

            // Get the api instance
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mDialog.getActivity());
        ApplicationPreferences mPrefs = new ApplicationPreferences(mDialog.getActivity());

        try {
            if (TurnkeyConfig.isOauthLogin(mDialog.getActivity())){
                mLoginSuccess = (mPrefs.getAccessToken() != null);
            } else {
                // Send the device model as the device name
                params[0].mDeviceName = LorladorUtil.getDeviceName();

                // Make the call to authenticate the session
                mLoginSuccess = api.authenticate(params[0]);
            }
            // Once this flag is true, an exception in the follow-up fetches no longer changes it,
            // so the fragment is still told the login succeeded.
            if (mLoginSuccess){
                // Fetch the user profile
                api.getProfile();
                // Fetch the user content url
                VolleyRequestManager.getInstance(mDialog.getActivity()).getUserContentUrl();
                // Fetch the analytic ids
                LorladorUtil.getAnalyticIDs(mDialog.getActivity());
            }

        } catch (SessionExpiredException e) {
            LorladorUtil.sessionExpired(mDialog.getActivity());
        } catch (RequestErrorException ree){
            ree.printStackTrace();
            // Request errors and a missing network return a message for loginFailed; a session
            // expiry or any other exception leaves the result null.
            return ree.getMessage();
        } catch (NetworkUnavailableException e) {
            e.printStackTrace();
            return e.getLocalizedErrorMessage(mDialog.getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String message) {
        if (mLoginSuccess) {

            ((LorladorSignInFragment) mDialog).loginSuccess();

        } else {
            String customErrorMessage;
            // A non-empty partner string replaces whatever message came from the background, so
            // every failure then shows the same text; an empty string keeps the original message,
            // which may be null.
            customErrorMessage = mDialog.getString(R.string.partner_invalid_username_and_password);
            /* If the custom error message is not empty, use that */
            if (!customErrorMessage.isEmpty()) {
                message = customErrorMessage;
            }
            ((LorladorSignInFragment) mDialog).loginFailed(message);
        }
        if (mDialog != null && mDialog.getFragmentManager() != null){
            mDialog.dismiss();
        }

    }

}
