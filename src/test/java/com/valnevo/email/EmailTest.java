/*
 * Checks Email and its EmailPluginActivity trampoline under Robolectric. installMailApp registers
 * a fake mail app in the package manager, and send() calls Email.send with every field set and
 * returns the intent it started. The tests check the wrapped mail intent (action, target package,
 * extras and attachment URI), and they check the results the callback collects as the trampoline
 * goes through its lifecycle.
 */
package com.valnevo.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Collects each result string passed to the send callback, in order.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private Email email;

    @Before
    public void initialize() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        email = Email.getInstance();
        // Each test attaches Email to its own new activity, so no earlier test's activity is used.
        email.initialize(activity);
        // A fixed folder, as FileProvider keeps the roots it first saw.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external").toAbsolutePath());
    }

    /** Android's part: installs a mail app that takes mailto: and shares. */
    public static void installMailApp(Activity activity, String packageName) throws Exception {
        ComponentName compose = new ComponentName(packageName, packageName + ".Compose");
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        // The activity is added before its filters, which attach to an activity the package
        // manager already knows.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(compose);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(compose, sendTo);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(compose, send);
    }

    /**
     * Sends an HTML body to one recipient, one cc and one bcc, and returns the started intent, or
     * null if nothing was started.
     */
    private Intent send(String attachmentPath) {
        email.send(new String[]{"ana@example.org"}, new String[]{"cc@example.org"}, new String[]{"bcc@example.org"},
                "Report", "<b>Hi</b>", true, attachmentPath, "application/pdf", "report.pdf", results::add);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sendIsAvailableOnlyWithAMailtoHandler() throws Exception {
        assertFalse(email.isSendAvailable());
        installMailApp(activity, "com.fsck.k9");
        assertTrue(email.isSendAvailable());
        // Without an activity, sending is reported unavailable even with a handler installed.
        email.initialize(null);
        assertFalse(email.isSendAvailable());
    }

    @Test
    public void sendsAnAttachmentThroughTheMailAppAndReportsTheReturn() throws Exception {
        installMailApp(activity, "com.fsck.k9");
        // The attachment lies under external storage so that the file provider can give it a
        // content URI.
        File report = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        report.getParentFile().mkdirs();
        report.createNewFile();
        Intent wrapped = send(report.getPath());

        assertEquals(EmailPluginActivity.class.getName(), wrapped.getComponent().getClassName());
        Intent mail = wrapped.getParcelableExtra("email_intent", Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.fsck.k9", mail.getPackage());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertEquals("com.obledex.uroflow.fileprovider", stream.getAuthority());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new String[]{"ana@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"cc@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"bcc@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("<b>Hi</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The HTML body goes both as plain EXTRA_TEXT and as EXTRA_HTML_TEXT.
        assertEquals("<b>Hi</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));

        ActivityController<EmailPluginActivity> plugin = Robolectric.buildActivity(EmailPluginActivity.class, wrapped).setup();
        // The trampoline starts the mail app as soon as it is set up, and no result is reported
        // yet.
        assertEquals("com.fsck.k9", shadowOf(plugin.get()).getNextStartedActivity().getPackage());
        assertTrue(results.isEmpty());
        // The return from the mail app gives one "completed", and a further pause and resume adds
        // nothing.
        plugin.pause().stop().restart().start().resume();
        plugin.pause().resume();
        assertEquals(List.of("completed"), results);
    }

    @Test
    public void withoutAReadableAttachmentTheMailGoesToMailto() throws Exception {
        installMailApp(activity, "com.fsck.k9");
        // A null path and a missing file both fall back to SENDTO "mailto:" without an attachment.
        for (String path : new String[]{null, new File(tmp.getRoot(), "gone.pdf").getPath()}) {
            Intent mail = send(path).getParcelableExtra("email_intent", Intent.class);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:", mail.getDataString());
        }
    }

    @Test
    public void theTrampolineReportsAMailItCannotOpen() throws Exception {
        installMailApp(activity, "com.fsck.k9");
        // A trampoline without a mail intent reports "error"; so does one whose mail app was
        // removed, once activity checks make the start throw.
        Robolectric.buildActivity(EmailPluginActivity.class, send(null).putExtra("email_intent", (Intent) null)).setup();
        Intent wrapped = send(null);
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.fsck.k9", "com.fsck.k9.Compose"));
        shadowOf(activity.getApplication()).checkActivities(true);
        Robolectric.buildActivity(EmailPluginActivity.class, wrapped).setup();
        assertEquals(List.of("error", "error"), results);
    }

    @Test
    public void reportsWhyAMailCannotBeSent() throws Exception {
        // Expected in order: "unavailable" with no mail handler, "error" once a handler from
        // another package is installed, and "error" with no activity.
        send(null);
        installMailApp(activity, "org.example.notes");
        send(null);
        email.initialize(null);
        send(null);
        assertEquals(List.of("unavailable", "error", "error"), results);
    }
}
