/*
 * Walks the onboarding form through registration, log-in and password reset against the local
 * backend. A second device is imitated by registering and activating an account, then clearing the
 * default preferences. The app then starts with nothing stored while the backend still knows the
 * account. Refused requests are checked through the toast they leave and through the screen not
 * moving on.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestSupport {
    private static CharSequence error(OnboardingActivity onboarding, int id) {
        return ((TextInputLayout) onboarding.findViewById(id)).getError();
    }

    @Test
    public void registrationFormMarksEachBadField() throws Exception {
        OnboardingActivity onboarding = openOnboarding();
        type(onboarding, R.id.input_email, "not-an-address");
        type(onboarding, R.id.input_email_2, "other@example.com");
        // Each fault gets its own mark: an invalid address, a second address that does not match,
        // no password, no language pair and unticked terms.
        click(onboarding, R.id.btn_go);

        assertEquals(app.getString(R.string.label_email_invalid), error(onboarding, R.id.input_container_email).toString());
        assertEquals(app.getString(R.string.label_email_2_invalid), error(onboarding, R.id.input_container_email_2).toString());
        assertEquals(app.getString(R.string.label_password_invalid), error(onboarding, R.id.input_container_password).toString());
        int red = ContextCompat.getColor(app, R.color.red_error);
        assertEquals(red, ((TextView) onboarding.findViewById(R.id.spinner_lang_pairs_hint)).getCurrentTextColor());
        assertEquals(red, ((CheckBox) onboarding.findViewById(R.id.checkbox_terms)).getCurrentTextColor());
        // No service was started, so the invalid form sent no request.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void registrationOpensPendingScreenAndATakenAddressIsRefused() throws Exception {
        OnboardingActivity onboarding = openOnboarding();
        register(onboarding, "new@example.com", "secret");
        PendingUserActivity pending = follow(onboarding, PendingUserActivity.class);
        assertTrue(((TextView) pending.findViewById(R.id.subtitle)).getText().toString().contains("new@example.com"));

        // Clearing the preferences forgets the account on the device only. The backend still has
        // the address and refuses it with 409, which shows as the sign-up error toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        onboarding = openOnboarding();
        register(onboarding, "new@example.com", "other");
        assertEquals(app.getString(R.string.toast_error_signup), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(onboarding).getNextStartedActivity());
    }

    /** A second device: the account exists, nothing is stored here. */
    private OnboardingActivity logInForm(String email) throws Exception {
        register(openOnboarding(), email, "secret");
        activate(email);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        OnboardingActivity onboarding = openOnboarding();
        // btn_switch turns the registration form into the log-in form, confirmed by the main
        // button's label.
        click(onboarding, R.id.btn_switch);
        assertEquals(app.getString(R.string.btn_login), ((Button) onboarding.findViewById(R.id.btn_go)).getText().toString());
        return onboarding;
    }

    private void logIn(OnboardingActivity onboarding, String email, String password) {
        type(onboarding, R.id.input_email, email);
        type(onboarding, R.id.input_password, password);
        click(onboarding, R.id.btn_go);
    }

    @Test
    public void logInOpensCallScreenAndAWrongPasswordIsRefused() throws Exception {
        OnboardingActivity onboarding = logInForm("login@example.com");
        // A wrong password gets 401 and the log-in error toast. The same form is then reused with
        // the right password.
        logIn(onboarding, "login@example.com", "wrong");
        assertEquals(app.getString(R.string.toast_error_login), ShadowToast.getTextOfLatestToast());

        logIn(onboarding, "login@example.com", "secret");
        follow(onboarding, MainActivity.class);
    }

    @Test
    public void resetAndNewPasswordThroughTheMailedLink() throws Exception {
        OnboardingActivity onboarding = logInForm("reset@example.com");
        click(onboarding, R.id.btn_forgot_password);
        // An unknown address gets 404 from resetPassword and the reset error toast.
        type(onboarding, R.id.input_email, "unknown@example.com");
        click(onboarding, R.id.btn_go);
        assertEquals(app.getString(R.string.toast_error_password_reset), ShadowToast.getTextOfLatestToast());

        type(onboarding, R.id.input_email, "reset@example.com");
        click(onboarding, R.id.btn_go);
        PendingUserActivity pending = follow(onboarding, PendingUserActivity.class);
        assertEquals(app.getString(R.string.label_pending_user_title_password),
                ((TextView) pending.findViewById(R.id.title)).getText().toString());

        String link = linkFromBackendLog("reset link for reset@example.com");
        onboarding = follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "x"))), OnboardingActivity.class);
        type(onboarding, R.id.input_password, "newsecret");
        click(onboarding, R.id.btn_go);
        // The altered token does not match the stored reset token, so updatePassword answers 403
        // and the update error toast shows.
        assertEquals(app.getString(R.string.toast_error_password_update), ShadowToast.getTextOfLatestToast());

        // The real link succeeds and clears the reset token. The form goes back to log-in, where
        // the new password is accepted.
        onboarding = follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))), OnboardingActivity.class);
        type(onboarding, R.id.input_password, "newsecret");
        click(onboarding, R.id.btn_go);
        assertEquals(app.getString(R.string.btn_login), ((Button) onboarding.findViewById(R.id.btn_go)).getText().toString());
        logIn(onboarding, "reset@example.com", "newsecret");
        follow(onboarding, MainActivity.class);
    }
}
