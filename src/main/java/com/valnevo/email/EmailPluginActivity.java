package com.valnevo.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Trampoline that opens the mail client and reports back when the user returns.
 */
public class EmailPluginActivity extends Activity {
    private boolean mailClientOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mailClientOpened = false;

        Intent emailIntent;

        // The typed getParcelableExtra overload exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            emailIntent = getIntent().getParcelableExtra("email_intent", Intent.class);
        } else {
            emailIntent = getIntent().getParcelableExtra("email_intent");
        }

        if (emailIntent != null) {
            try {
                startActivity(emailIntent);

            } catch (Exception e) {
                Email.getInstance().forceCallback("error");
                finish();
            }
        } else {
            Email.getInstance().forceCallback("error");
            finish();
        }
    }

    // The first resume comes right after onCreate, before the mail client covers this activity;
    // only a resume that follows a pause is the user coming back.
    @Override
    protected void onPause() {
        super.onPause();
        mailClientOpened = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming after the mail client was opened means the user came back from it
        if (mailClientOpened) {
            Email.getInstance().forceCallback("completed");

            finish();
        }
    }
}
