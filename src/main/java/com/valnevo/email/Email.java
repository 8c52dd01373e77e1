/*
 * Builds an email intent from recipients, subject, body and an optional file attachment, then
 * hands it to an installed mail client whose package is in a fixed list. initialize must supply an
 * Activity before send can do anything. send grants each listed package read access to the
 * attachment URI, picks the first matching handler, and starts EmailPluginActivity carrying the
 * real intent. The callback is kept statically so EmailPluginActivity can later report "completed"
 * or "error" through forceCallback, while send itself reports "error" or "unavailable" right away
 * on early failures.
 */
package com.valnevo.email;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Email {
    private static final String TAG = "Email";
    private static Email instance;
    private Activity activity;
    /**
     * Static so EmailPluginActivity can deliver the result after send has returned; forceCallback
     * clears it once it fires.
     */
    private static EmailCallback currentCallback;
    /**
     * Makes forceCallback fire at most once per send; send resets it at its start.
     */
    private boolean callbackCalled = false;

    /**
     * Only these packages are granted access to the attachment and can be chosen as the mail
     * client.
     */
    private static final String[] KNOWN_EMAIL_APPS = {
            "com.google.android.gm",
            "com.microsoft.office.outlook",
            "com.yahoo.mobile.client.android.mail",
            "com.samsung.android.email.provider",
            "com.samsung.android.email.ui",
            "com.fsck.k9",
            "com.bluemail.mail",
            "org.kman.AquaMail",
            "ch.protonmail.android",
            "com.zoho.mail",
            "com.mailbox.email",
            "com.my.mail",
            "eu.faircode.email",
            "com.readdle.spark",
            "com.maildroid",
            "com.tutanota",
            "com.hey.email"
    };

    public interface EmailCallback {
        void onResult(String result);
    }

    private Email() {}

    public static Email getInstance() {
        if (instance == null) {
            instance = new Email();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resolves a mailto: SENDTO intent, so it is true only if some installed activity handles it;
     * false before initialize.
     */
    public boolean isSendAvailable() {
        if (activity == null) return false;

        Intent testIntent = new Intent(Intent.ACTION_SENDTO);
        testIntent.setData(Uri.parse("mailto:"));

        return testIntent.resolveActivity(activity.getPackageManager()) != null;
    }

    public void send(String[] recipients, String[] cc, String[] bcc,
                     String subject, String body, boolean html,
                     String attachmentPath, String attachmentMimeType,
                     String attachmentName, EmailCallback callback) {

        this.callbackCalled = false;

        if (activity == null) {
            if (callback != null) callback.onResult("error");
            return;
        }

        // Stored only after the null-activity check, so that path answers "error" without keeping
        // the callback.
        currentCallback = callback;

        if (!isSendAvailable()) {
            if (callback != null) callback.onResult("unavailable");
            return;
        }

        // All three attachment values must be non-null; a missing file or an exception while
        // building the URI falls back to a plain mailto message instead of failing.
        boolean hasAttachment = attachmentPath != null &&
                attachmentMimeType != null &&
                attachmentName != null;

        Uri attachmentUri = null;

        if (hasAttachment) {
            try {
                File file = new File(attachmentPath);

                if (file.exists()) {
                    // For an app package "com.example.app" the authority becomes
                    // "com.example.app.fileprovider".
                    String authority = activity.getPackageName() + ".fileprovider";
                    attachmentUri = SimpleFileProvider.getUriForFile(activity, authority, file);

                    // Let every known mail client read the attachment
                    for (String emailApp : KNOWN_EMAIL_APPS) {
                        activity.grantUriPermission(emailApp, attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    hasAttachment = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error preparing attachment: " + e.getMessage(), e);
                hasAttachment = false;
            }
        }

        Intent emailIntent;

        // An attachment needs ACTION_SEND typed with the attachment MIME type to carry
        // EXTRA_STREAM; otherwise SENDTO with mailto: restricts handlers to mail apps.
        if (hasAttachment && attachmentUri != null) {
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType(attachmentMimeType);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
        }

        if (recipients != null && recipients.length > 0) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        if (cc != null && cc.length > 0) {
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
        }

        if (bcc != null && bcc.length > 0) {
            emailIntent.putExtra(Intent.EXTRA_BCC, bcc);
        }

        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The same body goes into both EXTRA_TEXT and EXTRA_HTML_TEXT, so clients that ignore
            // the HTML extra still receive the text.
            if (html) {
                emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, body);
            }
        }

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> emailApps = pm.queryIntentActivities(emailIntent, 0);

        List<ResolveInfo> knownApps = new ArrayList<>();
        for (ResolveInfo app : emailApps) {
            String packageName = app.activityInfo.packageName;
            if (isEmailApp(packageName)) {
                knownApps.add(app);
            }
        }

        // The first known package in the query's result order wins, and setPackage sends the
        // intent straight to it with no chooser.
        if (!knownApps.isEmpty()) {
            final ResolveInfo selectedApp = knownApps.get(0);
            final String pkg = selectedApp.activityInfo.packageName;

            emailIntent.setPackage(pkg);

            try {
                // The wrapper activity's resume after a pause marks the user's return from the
                // mail client, which triggers the "completed" result.
                Intent wrappedIntent = new Intent(activity, EmailPluginActivity.class);
                wrappedIntent.putExtra("email_intent", emailIntent);

                if (hasAttachment) {
                    wrappedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                activity.startActivity(wrappedIntent);

            } catch (Exception e) {
                Log.e(TAG, "Error launching EmailPluginActivity: " + e.getMessage(), e);
                if (callback != null) callback.onResult("error");
            }

        } else {
            // Reached when no handler is in the known list, even if other mail apps could handle
            // the intent.
            Log.e(TAG, "No email apps available on this device!");
            if (callback != null) callback.onResult("error");
        }
    }

    private boolean isEmailApp(String packageName) {
        for (String emailApp : KNOWN_EMAIL_APPS) {
            if (packageName.equals(emailApp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delivers one result and clears the stored callback; later calls do nothing until the next
     * send stores a new one.
     */
    public void forceCallback(String result) {
        if (currentCallback != null && !callbackCalled) {
            this.callbackCalled = true;
            currentCallback.onResult(result);
            currentCallback = null;
        }
    }
}
