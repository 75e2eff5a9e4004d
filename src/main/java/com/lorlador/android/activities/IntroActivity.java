/*
 * Shows a three-page swipeable intro whose title and description follow the selected page, with
 * sign-up and login buttons, and routes the user onward after authentication. Sign-up and sign-in
 * launch other activities for a result. onActivityResult turns the accepted result codes into
 * loginSuccess. loginSuccess either opens the file browser or, when a share intent started this
 * activity, shows the share dialog. The dialog reports back through onShareCompleted, which
 * forwards the shared content to the destination picker. If a share intent arrives while an access
 * token is already stored, the dialog appears immediately without any login.
 */
package com.lorlador.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.fragments.BaseIntroFragment;
import com.lorlador.android.fragments.IntroAccessFragment;
import com.lorlador.android.fragments.IntroSecureFragment;
import com.lorlador.android.fragments.IntroShareFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.ShareDialogFragment;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.views.AutoResizeTextView;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * This activity will list the features available and will guide the user
 * towards login and registration respectively.
 */
public class IntroActivity extends SecretMenuListenerActivity implements ShareDialogFragment.ShareFileListener {

    private static final String TAG = IntroActivity.class.getSimpleName();
    
    private TextView mTitle;
    private AutoResizeTextView mDescription;
    private View mLogin;
    private CirclePageIndicator mPageIndicator;
    private ViewPager mViewPager;
    private Button mSignUpButton;
    private Button mLoginButton;
    private String mLoginMessage;
    private boolean mShowMessage = false;
    /**
     * Static, so it outlives this activity instance: once the logout message dialog has been
     * shown, later IntroActivity instances in the same process skip it, since nothing in this
     * class resets the count.
     */
    private static int mSessionExpiredDialogCount = 0;
    /**
     * Set when the launching intent is a share intent; loginSuccess reads it to choose between the
     * share dialog and the file browser.
     */
    private boolean isShareAction = false;
    private CrossFadePageTransformer mPageTransformer;
    private IntroPagerAdapter mPagerAdapter;
    private String[] mIntroTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView; requesting it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ApplicationPreferences mPrefs = new ApplicationPreferences(this);
        Bundle extras = getIntent().getExtras();

        String action = getIntent().getAction();
        if (action != null && ShareCompat.IntentReader.from(this).isShareIntent()) {
            isShareAction = true;
            // The savedInstanceState check stops a recreated activity, for example after rotation,
            // from adding a second dialog on top of the one the fragment manager restores. Without
            // a token, the dialog waits until loginSuccess.
            if (mPrefs.getAccessToken() != null && savedInstanceState == null) {
                handleShareActionIntent();
            }
        }

        if (extras != null) {
            // The key's presence, not its value, decides whether a message dialog is shown, so an
            // entry holding null still counts.
            mShowMessage = extras.containsKey("logout_with_message");
            if (mShowMessage) {
                mLoginMessage = extras.getString("logout_with_message");
            }
        }
        
        mIntroTitles = getResources().getStringArray(R.array.intro_titles);

        // commitAllowingStateLoss lets the dialog be added even after state has been saved, at the
        // cost of that add being lost on a later restore.
        if (mShowMessage && mSessionExpiredDialogCount == 0) {
            ErrorAlertDialogFragment error = ErrorAlertDialogFragment.newInstance(null, mLoginMessage, false);
            getSupportFragmentManager().beginTransaction().add(error, null)
                    .commitAllowingStateLoss();
            mSessionExpiredDialogCount++;
        }
      
        // Associate whole view objects
        mViewPager = (ViewPager) findViewById(R.id.intro_viewpager);
        mPageIndicator = (CirclePageIndicator) findViewById(R.id.intro_page_indicator);
        mLogin = findViewById(R.id.intro_login_without_promo);
        mLogin.setVisibility(View.VISIBLE);
        mSignUpButton = (Button) findViewById(R.id.intro_without_promo_signup_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });
        
        mLoginButton = (Button) findViewById(R.id.intro_without_promo_login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        
        mPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        
        setupPagerIndicator();
  
        // setAlpha and setTranslationX, used by the transformer, exist only from Honeycomb on.
        // That is why the transformer carries SuppressLint and is installed only behind this
        // check; older devices keep the default slide.
        if (LorladorUtil.getSDKVersion() >= VERSION_CODES.HONEYCOMB) {
            mPageTransformer = new CrossFadePageTransformer();
            mViewPager.setPageTransformer(true, mPageTransformer);
        }
        
        // Associate text view objects
        mTitle = (TextView) findViewById(R.id.intro_title);
        mDescription = (AutoResizeTextView) findViewById(R.id.intro_description);
        mDescription.setMinTextSize(
                getResources().getDimension(R.dimen.intro_description_min_text_size));
        mDescription.setMaxTextSize(
                getResources().getDimension(R.dimen.intro_description_max_text_size));
        
        // The page listener fires only on page changes, so the first page's texts are set here by
        // hand.
        mTitle.setText(mIntroTitles[0]);
        mDescription.setText(getDescription(0));
    }
    
    private void setupPagerIndicator() {
        mPageIndicator.setViewPager(mViewPager);
        mPageIndicator.setStrokeWidth(3);
        mPageIndicator.setStrokeColor(getResources().getColor(R.color.primary));
        mPageIndicator.setFillColor(getResources().getColor(R.color.primary));
        mPageIndicator.setRadius(10);
        mPageIndicator.setCentered(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.intro_page_indicator_padding);
        mPageIndicator.setPadding(padding, padding, padding, padding);
        
        // CirclePageIndicator makes itself the pager's listener in setViewPager and forwards the
        // events, so this listener goes on the indicator; setting one on the pager directly would
        // stop the indicator from tracking pages.
        mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                // Positions run 0 to 2, following the adapter's count, so the intro_titles array
                // needs at least three entries.
                mTitle.setText(mIntroTitles[position]);
                mDescription.setText(getDescription(position));
                // Together with getItemPosition returning POSITION_NONE, this makes the pager
                // treat every page as changed and re-attach all of them on each selection.
                mPagerAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int enable) {
            }
        });
        
        updatePageIndicatorColor();
    }

    /**
     * Called at start-up for a share by a logged-in user and again after login; the dialog answers
     * through onShareCompleted.
     */
    private void handleShareActionIntent() {
        ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance();
        getSupportFragmentManager().beginTransaction();
        shareDialogFragment.show(getSupportFragmentManager(), null);
    }
    
    private void updatePageIndicatorColor() {
        mPageIndicator.setPageColor(getResources().getColor(R.color.intro_page_indicator));
    }
    
    /**
     * Request code 2001 is matched in onActivityResult; the OAuth setting picks a web-view login
     * over the native form.
     */
    private void signIn() {
        Intent signIn = new Intent(this, TurnkeyConfig.isOauthLogin(this) ?
                        WebViewLoginActivity.class : SignInActivity.class);
        startActivityForResult(signIn, 2001);
    }
    
    private void signUp() {
        String mRegistrationLink = TurnkeyConfig.getRegistrationLink(this);
        // A configured, non-empty registration link opens in a browser with no result, so that
        // route never reaches loginSuccess. Otherwise the in-app form runs under request code
        // 2000.
        if(mRegistrationLink != null && !mRegistrationLink.isEmpty()) {
            Intent mSignUpLinkIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mRegistrationLink));
            startActivity(mSignUpLinkIntent);
        } else {
            Intent signUp = new Intent(this, SignUpActivity.class);
            startActivityForResult(signUp, 2000);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For sign-up (request 2000) only result 2001 completes. For sign-in (request 2001) both
        // 2001, which also logs the sign-up event, and 2003 complete login. Any other code,
        // including a cancel, leaves the intro showing. setResult hands the code to whoever
        // started this activity before loginSuccess may finish it.
        switch (requestCode) {
            case 2000:
                switch (resultCode) {
                    case 2001:
                        VolleyRequestManager
                                .getInstance(getApplicationContext())
                                .sendGoogleAnalytics("Signup_complete");
                        setResult(resultCode);
                        loginSuccess();
                        break;

                    default:
                        break;
                }
                break;

            case 2001:
                switch (resultCode) {
                    case 2001:
                        VolleyRequestManager
                                .getInstance(getApplicationContext())
                                .sendGoogleAnalytics("Signup_complete");
                        setResult(resultCode);
                        loginSuccess();
                        break;
                    case 2003:
                        setResult(resultCode);
                        loginSuccess();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * This method is invoked after successful login.
     */
    public void loginSuccess() {
        // Logs the login event and records the stored email as the Flurry user id, then starts
        // auto-upload watching before choosing where to go.
        AnalyticsManager.getInstance(getApplicationContext())
                .logEvent("login", null);
        ApplicationPreferences mPrefs = new ApplicationPreferences(this);
        String email = mPrefs.getEmail();
        FlurryAgent.setUserId(email);

        // After successful login we need to enable the network listener for
        // auto-upload setting.
        LorladorUtil.enableWifiListener(getApplicationContext());
        LorladorAutoUploadObserverService.startObserving(getApplicationContext());

        // After opening the file browser, finish drops the intro from the back stack. The share
        // path keeps this activity alive, because onShareCompleted finishes it later.
        if (isShareAction) {
            handleShareActionIntent();
        } else {
            Intent home = new Intent(this, FileStructureActivity.class);
            startActivity(home);
            finish();
        }
    }
    
    /**
     * Pages 0 and 2 insert the configured app name into their text; any position outside 0 to 2
     * yields an empty string.
     */
    private String getDescription(int page) {
        String description;
        switch (page) {
        case 0:
            description = getString(R.string.intro_accesspage_description, TurnkeyConfig.getAppName(this));
            break;
        case 1:
            description = getString(R.string.intro_sharepage_description);
            break;
        case 2:
            description = getString(R.string.intro_securepage_description, TurnkeyConfig.getAppName(this));
            break;

        default:
            description = "";
            break;
        }
        
        return description;
    }

    /**
     * Fixed three-page adapter whose page order (access, share, secure) must match getDescription
     * and the intro_titles array.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            BaseIntroFragment fragment;
            
            switch (pos) {
            case 0:
                fragment = IntroAccessFragment.newInstance();
                break;
            case 1:
                fragment = IntroShareFragment.newInstance();
                break;
            case 2:
                fragment = IntroSecureFragment.newInstance();
                break;
            default:
                fragment = null;
                break;
            }
            
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its place, so
            // notifyDataSetChanged detaches and re-attaches every page instead of leaving them as
            // they are.
            return POSITION_NONE;
        }

    }

    @SuppressLint("NewApi")
    private class CrossFadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                view.setAlpha(1 + position);

            } else if (position <= 1) { // (0,1]
                view.setAlpha(1 - position);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
            
            // Counteract the default slide transition
            view.setTranslationX(view.getWidth() * -position);
        }

    }
    
    @Override
    public void onShareCompleted(Intent shareIntent) {
        // A null intent leaves the activity where it is. Otherwise the share intent itself, with
        // its data and extras, is redirected to FileChooseDestinationActivity. The flags start a
        // fresh task with that activity as its root, and this activity then finishes.
        if (shareIntent != null) {
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shareIntent.setClass(this,FileChooseDestinationActivity.class);
            startActivity(shareIntent);
            finish();
        }
    }

}
