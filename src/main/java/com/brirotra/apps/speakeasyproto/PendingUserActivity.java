/*
 * Shows a status screen either for an account awaiting confirmation or for a password reset that
 * was just requested. Whether the extra EXTRA_EMAIL_FOR_PASSWORD_RESET is present decides once, in
 * onCreate, which of the two applies. The text is rebuilt on every onResume, so a stored user
 * state that changed while the screen was in the background shows when the user returns. Only the
 * active-account case shows the continue button, which opens MainActivity and closes this screen.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brirotra.apps.speakeasyproto.model.Account;

public class PendingUserActivity extends BaseActivity {
    private SharedPreferences preferences;
    private View continueButton;
    private boolean fromPasswordReset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pending_user);

        // The presence of the extra alone decides the case; its value is used only as the address
        // shown in the subtitle.
        fromPasswordReset = getIntent().hasExtra("EXTRA_EMAIL_FOR_PASSWORD_RESET");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        continueButton = findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PendingUserActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshContent();
    }

    private void refreshContent() {
        // icon texts are glyphs of an icon font
        if (fromPasswordReset) {
            String resetTarget = getIntent().getStringExtra("EXTRA_EMAIL_FOR_PASSWORD_RESET");

            continueButton.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.icon)).setText("\uf003");
            ((TextView) findViewById(R.id.title)).setText(R.string.label_pending_user_title_password);
            ((TextView) findViewById(R.id.subtitle)).setText(getString(R.string.label_pending_user_subtitle_password, resetTarget));
        } else {
            String userState = preferences.getString("KEY_USER_STATE", null);
            // The stored KEY_USER_STATE string must equal AccountState.ACTIVE's toString exactly;
            // a missing key or any other state falls through to the pending message.
            if (userState != null && Account.AccountState.ACTIVE.toString().equals(userState)) {
                continueButton.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.icon)).setText("\uf087");
                ((TextView) findViewById(R.id.title)).setText(R.string.label_pending_user_title_success);
                ((TextView) findViewById(R.id.subtitle)).setText(R.string.label_pending_user_subtitle_success);
            } else {
                // The stored email fills the pending subtitle's format argument and defaults to an
                // empty string when the key is absent.
                String userEmail = preferences.getString("KEY_USER_EMAIL", "");

                continueButton.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.icon)).setText("\uf003");
                ((TextView) findViewById(R.id.title)).setText(R.string.label_pending_user_title_pending);
                ((TextView) findViewById(R.id.subtitle)).setText(getString(R.string.label_pending_user_subtitle_pending, userEmail));
            }
        }
    }
}
