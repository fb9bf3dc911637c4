/*
 * Checks where each launch leads, depending on what is stored. Nothing stored opens registration,
 * and a skipped sign-up or an active account opens the call screen. A pending account opens the
 * pending screen after being fetched again, and a reset link opens the new-password form.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestSupport {
    @Test
    public void freshInstallOpensRegistration() throws Exception {
        OnboardingActivity onboarding = openOnboarding();
        assertEquals("Register", ((Button) onboarding.findViewById(R.id.btn_go)).getText().toString());
    }

    @Test
    public void skippedSignUpOpensCallScreen() throws Exception {
        skippedUserOnMain();
        follow(launch(null), MainActivity.class);
    }

    @Test
    public void pendingAccountIsRefreshedBeforeThePendingScreen() throws Exception {
        register(openOnboarding(), "pending@example.com", "secret");
        PendingUserActivity pending = follow(launch(null), PendingUserActivity.class);
        // Right after registration the account is PENDING, so the continue button is hidden and
        // the subtitle names the address.
        assertEquals(View.GONE, pending.findViewById(R.id.btn_continue).getVisibility());
        assertTrue(((TextView) pending.findViewById(R.id.subtitle)).getText().toString().contains("pending@example.com"));

        // Activation changes the account on the backend only. The next launch must fetch it again
        // for the success title and a usable continue button.
        activate("pending@example.com");
        pending = follow(launch(null), PendingUserActivity.class);
        assertEquals(app.getString(R.string.label_pending_user_title_success),
                ((TextView) pending.findViewById(R.id.title)).getText().toString());
        click(pending, R.id.btn_continue);
        follow(pending, MainActivity.class);
    }

    @Test
    public void activeAccountOpensCallScreen() throws Exception {
        registeredUserOnMain("active@example.com");
        follow(launch(null), MainActivity.class);
    }

    @Test
    public void resetLinkOpensNewPasswordForm() throws Exception {
        // The address comes URL-encoded in the link, with %40 for @, and reaches EXTRA_EMAIL
        // decoded. Because the address is already known, the email field is hidden.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("speakeasyproto://reset?email=a%40example.com&token=t1"));
        OnboardingActivity onboarding = follow(launch(link), OnboardingActivity.class);
        assertEquals(3, onboarding.getIntent().getIntExtra("EXTRA_TYPE", 0));
        assertEquals("a@example.com", onboarding.getIntent().getStringExtra("EXTRA_EMAIL"));
        assertEquals("t1", onboarding.getIntent().getStringExtra("EXTRA_TOKEN"));
        assertEquals(View.GONE, onboarding.findViewById(R.id.input_container_email).getVisibility());
    }
}
