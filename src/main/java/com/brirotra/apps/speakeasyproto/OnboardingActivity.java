/*
 * Drives one form through four modes (register, login, password reset and password update) by
 * switching which input groups are visible and which request the main button sends. onCreate wires
 * every view, then enters the mode given by the int extra "EXTRA_TYPE", which defaults to 0. A tap
 * on the go button checks the fields that the current mode uses and shows an error on each field
 * that fails. If every check passes and no request is running, it sets busy, locks the form
 * through setLoading and starts a RemoteTaskService call. Each result comes back later as an
 * EventBus event on the main thread, and its subscriber unlocks the form and then either navigates
 * onward or shows a toast.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotra.apps.speakeasyproto.events.AccountResult;
import com.brirotra.apps.speakeasyproto.events.EmptyResult;
import com.brirotra.apps.speakeasyproto.model.Account;
import com.brirotra.apps.speakeasyproto.services.RemoteTaskService;
import com.brirotra.apps.speakeasyproto.util.EventLogger;
import com.brirotra.apps.speakeasyproto.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click and checkbox listener, so every button reaches onClick and is told
 * apart by view id.
 */
public class OnboardingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Default shared preferences; only onUserCreated writes to them through this field.
     */
    private SharedPreferences preferences;
    private TextInputLayout emailContainer;
    private EditText emailInput;
    private TextInputLayout emailContainer2;
    private EditText emailInput2;
    private TextInputLayout passwordContainer;
    private EditText passwordInput;
    private View langPairsContainer;
    private AppCompatSpinner langPairsSpinner;
    private TextView langPairsHint;
    private View termsContainer;
    private CheckBox termsCheckBox;
    private Button goButton;
    private TextView switchButton;
    private View skipButton;
    private View forgotPasswordButton;
    private View loadingIndicator;
    // 0 = register, 1 = login, 2 = password reset, 3 = update password
    private int mode = 0;
    /**
     * Set when a remote request starts and cleared only by the matching result subscriber, so
     * repeated taps on the go button cannot start a second request.
     */
    private boolean busy;

    /**
     * Holds the value from language_pair_array at the spinner's selected position, or null when
     * nothing is selected; registration will not submit while it is null.
     */
    private String selectedLanguagePair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        emailContainer = (TextInputLayout)findViewById(R.id.input_container_email);
        emailInput = (EditText)findViewById(R.id.input_email);
        emailContainer2 = (TextInputLayout)findViewById(R.id.input_container_email_2);
        emailInput2 = (EditText)findViewById(R.id.input_email_2);
        passwordContainer = (TextInputLayout)findViewById(R.id.input_container_password);
        passwordInput = (EditText)findViewById(R.id.input_password);

        langPairsContainer = findViewById(R.id.container_lang_pairs);
        termsContainer = findViewById(R.id.container_terms);

        // The two arrays are read in parallel: the adapter shows language_pair_array_names, and
        // the selected position indexes language_pair_array for the value that is sent, so both
        // arrays must keep the same length and order.
        final String[] languagePairValues = getResources().getStringArray(R.array.language_pair_array);
        final ArrayAdapter<CharSequence> langPairsAdapter = ArrayAdapter.createFromResource(this,
                R.array.language_pair_array_names, android.R.layout.simple_spinner_item);
        langPairsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        langPairsSpinner = (AppCompatSpinner)findViewById(R.id.spinner_lang_pairs);
        langPairsHint = (TextView) findViewById(R.id.spinner_lang_pairs_hint);
        langPairsSpinner.setAdapter(langPairsAdapter);
        langPairsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position i comes from the adapter built on the names array, so it is valid
                // here only while the values array is at least as long.
                selectedLanguagePair = languagePairValues[i];
                langPairsHint.setVisibility(View.GONE);
                // The choice is saved as soon as it is made, whether or not registration later
                // succeeds.
                PreferenceManager.getDefaultSharedPreferences(OnboardingActivity.this).edit()
                        .putString("KEY_SELECTED_LANGUAGE_PAIR", selectedLanguagePair).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clearing the value makes the next registration attempt fail its check, and the
                // hint shows again.
                selectedLanguagePair = null;
                langPairsHint.setVisibility(View.VISIBLE);
            }
        });

        termsCheckBox = (CheckBox)findViewById(R.id.checkbox_terms);
        termsCheckBox.setOnCheckedChangeListener(this);

        goButton = (Button)findViewById(R.id.btn_go);
        goButton.setOnClickListener(this);

        switchButton = (TextView) findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(this);

        skipButton = findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(this);

        forgotPasswordButton = findViewById(R.id.btn_forgot_password);
        forgotPasswordButton.setOnClickListener(this);
        loadingIndicator = findViewById(R.id.loading_indicator);

        findViewById(R.id.label_read_terms).setOnClickListener(this);

        // A value outside 0 to 3 matches no case in setMode, so the views stay as laid out; the
        // value is still stored, and the go branch in onClick then does nothing.
        setMode(getIntent().getIntExtra("EXTRA_TYPE", 0));

        EventLogger.getInstance().logScreen("Onboarding");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscribers below receive only results posted while the activity is between onStart
        // and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_go) {
            // All five checks are computed up front whatever the mode, and each branch uses only
            // the checks for the fields it shows. The email must match App.EMAIL_PATTERN over the
            // whole string.
            boolean emailInvalid = !App.EMAIL_PATTERN.matcher(emailInput.getText().toString()).matches();
            boolean passwordInvalid = Utils.isBlank(passwordInput.getText().toString());
            // The confirmation must equal the first email exactly by String.equals, so a
            // difference in case or an extra trailing space counts as a mismatch.
            boolean email2Invalid = !emailInput.getText().toString().equals(emailInput2.getText()
                    .toString());
            boolean termsNotChecked = !termsCheckBox.isChecked();
            boolean langPairsInvalid = selectedLanguagePair == null;

            if (mode == 0) {
                // Error displays are redrawn on every tap, so fixing one field and tapping again
                // clears that field's error even while another field still fails.
                showEmailError(emailInvalid);
                showEmail2Error(email2Invalid);
                showPasswordError(passwordInvalid);
                updateLangPairHintColor(langPairsInvalid);
                updateTermsColor(termsNotChecked);

                // busy is checked after the field checks, so a tap during a request still redraws
                // errors but does not send anything.
                if (!emailInvalid && !email2Invalid && !passwordInvalid && !termsNotChecked && !langPairsInvalid && !busy) {
                    busy = true;
                    setLoading(true);
                    // The password is sent only after Utils.saltedMd5 with a fixed salt. Login and
                    // password update make the same call with the same salt, so changing it in one
                    // place only would make them disagree. The last argument is true when
                    // App.getSkippedAt() is positive.
                    RemoteTaskService.createUser(this, emailInput.getText().toString(), Utils.saltedMd5(passwordInput.getText().toString(), "PASSWORD_SALT_PLACEHOLDER"), selectedLanguagePair, App.getInstance().getSkippedAt() > 0);
                }
            } else if (mode == 1) {
                showEmailError(emailInvalid);
                showPasswordError(passwordInvalid);

                // Only email format and a non-blank password are checked here, because the
                // confirmation, terms and language pair are hidden in this mode.
                if (!emailInvalid && !passwordInvalid && !busy) {
                    busy = true;
                    setLoading(true);
                    RemoteTaskService.loginUser(this, emailInput.getText().toString(), Utils.saltedMd5(passwordInput.getText().toString(), "PASSWORD_SALT_PLACEHOLDER"));
                }
            } else if (mode == 2) {
                showEmailError(emailInvalid);

                if (!emailInvalid && !busy) {
                    busy = true;
                    setLoading(true);
                    // Only the email is sent. onUserReset reads emailInput again to show where the
                    // reset went, and setLoading keeps the field disabled until then.
                    RemoteTaskService.resetPassword(this, emailInput.getText().toString());
                }
            } else if (mode == 3) {
                // Mode 3 hides the email fields, so the email and token come from the launching
                // intent's EXTRA_EMAIL and EXTRA_TOKEN extras, and only the new password is
                // checked.
                showPasswordError(passwordInvalid);

                if (!passwordInvalid && !busy) {
                    busy = true;
                    setLoading(true);
                    RemoteTaskService.updatePassword(OnboardingActivity.this, getIntent().getStringExtra("EXTRA_EMAIL"),
                            Utils.saltedMd5(passwordInput.getText().toString(), "PASSWORD_SALT_PLACEHOLDER"),
                            getIntent().getStringExtra("EXTRA_TOKEN"));
                }
            }
        } else if (view.getId() == R.id.label_read_terms) {
            Utils.openLink(this, "http://vendor.example/app/tc");
        } else if (view.getId() == R.id.btn_switch) {
            // The switch link turns login into register; from every other mode, including reset
            // and update, it goes to login, which matches the label_switch_login text those modes
            // show.
            if (mode == 1) {
                setMode(0);
            } else {
                setMode(1);
            }
        } else if (view.getId() == R.id.btn_forgot_password) {
            setMode(2);
        } else if (view.getId() == R.id.btn_skip) {
            // Skipping records the skip in App, logs it and opens MainActivity; finish removes
            // this screen from the back stack.
            App.getInstance().setSignUpSkipped();
            EventLogger.getInstance().logSignUpSkipped();
            Utils.startActivitySafely(this, new Intent(this, MainActivity.class), false);
            finish();
        }
    }

    /**
     * The go button is made INVISIBLE rather than GONE, so the layout does not shift and the
     * button cannot be tapped while the indicator shows.
     */
    private void setLoading(boolean loading) {
        emailInput.setEnabled(!loading);
        emailInput2.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        termsCheckBox.setEnabled(!loading);
        langPairsSpinner.setEnabled(!loading);
        switchButton.setEnabled(!loading);
        skipButton.setEnabled(!loading);
        goButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows exactly the field groups that onClick checks for each mode, sets the go label and the
     * switch text (parsed as HTML), and stores the mode last. An unknown value changes no views.
     */
    private void setMode(int mode) {
        switch (mode) {
            case 0:
                emailContainer.setVisibility(View.VISIBLE);
                emailContainer2.setVisibility(View.VISIBLE);
                passwordContainer.setVisibility(View.VISIBLE);
                langPairsContainer.setVisibility(View.VISIBLE);
                termsContainer.setVisibility(View.VISIBLE);
                goButton.setText(R.string.btn_register);
                switchButton.setText(Html.fromHtml(getString(R.string.label_switch_login)));
                skipButton.setVisibility(View.VISIBLE);
                forgotPasswordButton.setVisibility(View.GONE);
                break;
            case 1:
                emailContainer.setVisibility(View.VISIBLE);
                emailContainer2.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.VISIBLE);
                langPairsContainer.setVisibility(View.GONE);
                termsContainer.setVisibility(View.GONE);
                goButton.setText(R.string.btn_login);
                switchButton.setText(Html.fromHtml(getString(R.string.label_switch_register)));
                skipButton.setVisibility(View.GONE);
                forgotPasswordButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                emailContainer.setVisibility(View.VISIBLE);
                emailContainer2.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.GONE);
                langPairsContainer.setVisibility(View.GONE);
                termsContainer.setVisibility(View.GONE);
                goButton.setText(R.string.btn_reset);
                switchButton.setText(Html.fromHtml(getString(R.string.label_switch_login)));
                skipButton.setVisibility(View.GONE);
                forgotPasswordButton.setVisibility(View.GONE);
                break;
            case 3:
                emailContainer.setVisibility(View.GONE);
                emailContainer2.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.VISIBLE);
                langPairsContainer.setVisibility(View.GONE);
                termsContainer.setVisibility(View.GONE);
                goButton.setText(R.string.btn_update_password);
                switchButton.setText(Html.fromHtml(getString(R.string.label_switch_login)));
                skipButton.setVisibility(View.GONE);
                forgotPasswordButton.setVisibility(View.GONE);
                break;
        }
        this.mode = mode;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserCreated(AccountResult.ExpiredResult result) {
        // busy and loading are reset before the branch, so after a failure the form is usable
        // again for another attempt.
        busy = false;
        setLoading(false);
        if (result.success) {
            // KEY_TERMS_AGREED is written only after the server accepts the registration, not when
            // the box is ticked.
            preferences.edit().putBoolean("KEY_TERMS_AGREED", true).apply();
            EventLogger.getInstance().logSignedUp();
            if (result.account.getState() == Account.AccountState.PENDING) {
                Utils.startActivitySafely(this, new Intent(this, PendingUserActivity.class), false);
                finish();
            } else {
                Utils.startActivitySafely(this, new Intent(this, MainActivity.class), false);
                finish();
            }
        } else {
            // On failure the user's input is left in place, so they can correct it and tap again.
            Toast.makeText(this, R.string.toast_error_signup, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(AccountResult.FailedResult result) {
        busy = false;
        setLoading(false);
        if (result.success) {
            EventLogger.getInstance().logLoggedIn();
            if (result.account.getState() == Account.AccountState.PENDING) {
                Utils.startActivitySafely(this, new Intent(this, PendingUserActivity.class), false);
                finish();
            } else {
                Utils.startActivitySafely(this, new Intent(this, MainActivity.class), false);
                finish();
            }
        } else {
            Toast.makeText(this, R.string.toast_error_login, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserReset(EmptyResult result) {
        busy = false;
        setLoading(false);
        if (result.success) {
            EventLogger.getInstance().logPasswordReset();
            Intent intent = new Intent(this, PendingUserActivity.class);
            intent.putExtra("EXTRA_EMAIL_FOR_PASSWORD_RESET", emailInput.getText().toString());
            Utils.startActivitySafely(this, intent, false);
            finish();
        } else {
            Toast.makeText(this, R.string.toast_error_password_reset, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserPasswordUpdated(AccountResult.CancelledResult result) {
        busy = false;
        setLoading(false);
        if (result.success) {
            EventLogger.getInstance().logPasswordUpdated();
            // password was successfully updated - switch screen to login
            passwordInput.setText("");
            // Switching to login shows the email field again; nothing here fills it from the
            // intent's EXTRA_EMAIL.
            setMode(1);
        } else {
            Toast.makeText(this, R.string.toast_error_password_update, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passing false hides any earlier message; passing true enables the error view before setting
     * the text, so the message appears under the field.
     */
    private void showEmailError(boolean error) {
        if (!error) {
            emailContainer.setErrorEnabled(false);
        } else {
            emailContainer.setErrorEnabled(true);
            emailContainer.setError(getResources().getString(R.string.label_email_invalid));
        }
    }

    private void showEmail2Error(boolean error) {
        if (!error) {
            emailContainer2.setErrorEnabled(false);
        } else {
            emailContainer2.setErrorEnabled(true);
            emailContainer2.setError(getResources().getString(R.string.label_email_2_invalid));
        }
    }

    private void showPasswordError(boolean error) {
        if (!error) {
            passwordContainer.setErrorEnabled(false);
        } else {
            passwordContainer.setErrorEnabled(true);
            passwordContainer.setError(getResources().getString(R.string.label_password_invalid));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        updateTermsColor(!checked);
    }

    private void updateTermsColor(boolean error) {
        if (!error)
            termsCheckBox.setTextColor(ContextCompat.getColor(this, R.color.grey_default));
        else
            termsCheckBox.setTextColor(ContextCompat.getColor(this, R.color.red_error));
    }

    /**
     * The hint's normal colour is grey_default_light rather than the grey_default used for the
     * terms text; only the register branch of onClick calls this.
     */
    private void updateLangPairHintColor(boolean error) {
        langPairsHint.setTextColor(ContextCompat.getColor(this, error ? R.color.red_error :
                R.color.grey_default_light));
    }
}
