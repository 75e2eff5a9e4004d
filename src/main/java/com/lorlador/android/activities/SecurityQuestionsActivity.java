/*
 * Collects two security questions and answers during sign-up, then adds device and app details to
 * the AuthenticationFields from the intent and opens SignUpFragment with them. The question list
 * comes through the QuestionListener callback from SecurityQuestionDialogFragment, which is shown
 * in onCreate. A list fills both spinners, while a null list finishes the activity and toasts the
 * error text. Submitting checks that two different questions are chosen and both answers are
 * non-empty before sign-up continues.
 */
package com.lorlador.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.SecurityQuestion;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.SecurityQuestionDialogFragment;
import com.lorlador.android.fragments.dialogs.SignUpFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class SecurityQuestionsActivity extends AppCompatActivity
        implements SecurityQuestionDialogFragment.QuestionListener {

    private static final String TAG = SecurityQuestionsActivity.class.getSimpleName();
    private FragmentManager mFragmentManager;
    private Spinner mQuestion1;
    private Spinner mQuestion2;
    private EditText mAnswer1;
    private EditText mAnswer2;
    private Button mSubmit;
    private TextView mLegalLink;
    private AuthenticationFields mAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_questions_screen);
        SecurityQuestionDialogFragment securityQuestionDialogFragment = SecurityQuestionDialogFragment.newInstance();
        securityQuestionDialogFragment.show(getSupportFragmentManager(), null);
        final Intent intent = getIntent();
        // The fields gathered earlier in sign-up arrive as the "auth_fields" parcelable. Without
        // them the activity finishes and no views are bound.
        mAuth = (AuthenticationFields) intent.getParcelableExtra("auth_fields");
        if (mAuth == null) {
            finish();
        } else {
            mFragmentManager = getSupportFragmentManager();
            mQuestion1 = (Spinner) findViewById(R.id.security_question_1);
            mQuestion2 = (Spinner) findViewById(R.id.security_question_2);
            mAnswer1 = (EditText) findViewById(R.id.security_question_answer_1);
            mAnswer2 = (EditText) findViewById(R.id.security_question_answer_2);
            mLegalLink = (TextView) findViewById(R.id.security_question_legal_link);
            final String legal = TurnkeyConfig.getTOSLink(this);
            // The terms link is built as an HTML anchor and inserted into the formatted legal
            // string. LinkMovementMethod makes that anchor respond to taps.
            final String legalwithLink = getString(R.string.security_questions_legal,
                    "<a href=\"" + legal + "\" color=green>" + getString(R.string.security_questions_terms) + "</a>");
            mLegalLink.setText(Html.fromHtml(legalwithLink));
            mLegalLink.setMovementMethod(LinkMovementMethod.getInstance());
            mLegalLink.setLinkTextColor(getResources().getColor(R.color.lorlador_blue));
            mSubmit = (Button) findViewById(R.id.security_question_finished);

            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signUp();
                    FlurryAgent.logEvent("launchscreen_createfreeaccount_signup_v1");
                }
            });

            // We do not need Action bar for this screen
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

    }


    /**
     * Both adapters wrap the same list object, so clear or remove through either adapter changes
     * what both spinners show.
     */
    private void setupQuestions(List<SecurityQuestion> securityQuestions) {
        final QuestionAdapter mQuestions1Adapter = new QuestionAdapter(securityQuestions);
        mQuestion1.setAdapter(mQuestions1Adapter);
        final QuestionAdapter mQuestions2Adapter = new QuestionAdapter(securityQuestions);
        mQuestion2.setAdapter(mQuestions2Adapter);

        mQuestion1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing any question for the first spinner moves focus to its answer. For the
                // second spinner this happens only for positions after 0.
                mAnswer1.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mQuestion2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    mAnswer2.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void signUp() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAnswer2.getWindowToken(), 0);
        // Positions are comparable because both spinners use the same list. For example, both at
        // position 2 means the same question, so the snackbar is shown and nothing is saved.
        final int question1Position = mQuestion1.getSelectedItemPosition();
        final int question2Position = mQuestion2.getSelectedItemPosition();

        if (question1Position == question2Position) {
            Snackbar.make(findViewById(R.id.parent_layout), R.string.same_security_questions, Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            // Answers are trimmed first, so whitespace-only input counts as empty and triggers the
            // error toast.
            final String a1 = mAnswer1.getText().toString().trim();
            final String a2 = mAnswer2.getText().toString().trim();

            if (a1.equals("") || a2.equals("")) {
                Toast.makeText(getApplicationContext(),
                        R.string.security_questions_answer_error_message,
                        Toast.LENGTH_LONG).show();
            } else {
                // The selected questions are stored by their keys, not their display text.
                mAuth.mSecurityQ1 = ((SecurityQuestion) mQuestion1.getSelectedItem()).getKey();
                mAuth.mSecurityQ2 = ((SecurityQuestion) mQuestion2.getSelectedItem()).getKey();
                mAuth.mSecurityA1 = a1;
                mAuth.mSecurityA2 = a2;
                LogUtil.d(TAG, "The q1 key is " + mAuth.mSecurityQ1 +
                        " the q2 key is " + mAuth.mSecurityQ2);

                mAuth.mCarrier = LorladorUtil.getDeviceCarrierName(getApplicationContext());
                mAuth.mManufacturer = LorladorUtil.getDeviceManufacturer();
                mAuth.mSDKVersion = Integer.toString(LorladorUtil.getSDKVersion());
                mAuth.mModelName = LorladorUtil.getDeviceModelName();
                // Stays an empty string if the package lookup fails, so mAppVersion is always set
                // before SignUpFragment is created.
                String app_version = "";
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (pInfo != null) {
                        app_version = pInfo.versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                mAuth.mAppVersion = app_version;

                // SignUpFragment receives mAuth with the questions, answers and device fields
                // filled in.
                final SignUpFragment f = SignUpFragment.newInstance(mAuth);
                f.show(mFragmentManager, null);
            }
        }
    }


    @Override
    public void onQuestionsCompleted(String e, List<SecurityQuestion> securityQuestions) {
        // A null list is treated as failure, and the string e becomes the toast text.
        if (securityQuestions != null) {
            setupQuestions(securityQuestions);
        } else {
            finish();
            Toast.makeText(getApplicationContext(), e, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A spinner adapter over a list of SecurityQuestion items, using each item's position as its
     * id.
     */
    private static class QuestionAdapter extends BaseAdapter {

        List<SecurityQuestion> questions;

        public QuestionAdapter(List<SecurityQuestion> questions) {
            this.questions = questions;
        }

        public void clear() {
            questions.clear();
        }

        /**
         * Replaces the list reference instead of appending, so the adapter stops sharing the list
         * it was built with.
         */
        public void addAll(List<SecurityQuestion> questions) {
            this.questions = questions;
        }

        public void remove(SecurityQuestion question) {
            questions.remove(question);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the TextView stored in the ViewHolder tag, so inflation and lookup
         * happen only when convertView is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_spinner, parent, false);
                mViewHolder.mTextView = (TextView) convertView.findViewById(R.id.questionText);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final SecurityQuestion mQuestion = (SecurityQuestion) getItem(position);
            mViewHolder.mTextView.setText(mQuestion.getQuestion());

            return convertView;
        }

        private static class ViewHolder {
            TextView mTextView;
        }
    }
}
