/*
 * Runs every plug-in job end to end the way a Unity game's scripts would, and prints each result
 * instead of asserting it. A plain Robolectric activity stands in as UnityPlayer.currentActivity,
 * and the output folder doubles as external storage. The PDF composer comes first and writes
 * composed.pdf, which the email job then attaches and the SAF job then copies, so the three blocks
 * must keep this order. Each SAF start call must be followed at once by pick(), which answers the
 * picker opened by the proxy activity the game last started.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.BradaRel.PdfComposer.PdfComposerPlugin;
import com.obledex.saf.SafProxyActivity;
import com.obledex.saf.SafUnityBridge;
import com.obledex.saf.SafUnityBridgeTest;
import com.unity3d.player.UnityPlayer;
import com.valnevo.email.Email;
import com.valnevo.email.EmailPluginActivity;
import com.valnevo.email.EmailTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Plays the Unity game's part: calls every plug-in job as the game's C# would, under Robolectric,
 * and prints what happens. Where Android would act and Robolectric doesn't, it does that host part
 * (marked "Android:"). Input: -Dexample.dir, .text, .image, .html and .mail. No test: it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The host activity; the PDF, email and SAF calls start their intents from it, and run and
     * pick() pop those intents from its shadow.
     */
    private Activity game;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // UnityPlayer's callbacks show as "I/Unity: ..."
        // A missing example.dir property gives a null path, and new File(null) throws a
        // NullPointerException before anything runs.
        File dir = new File(System.getProperty("example.dir")).getAbsoluteFile();
        dir.mkdirs();
        // Android: the device's external storage is the output folder.
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.addExternalDir(dir.getPath());
        // setup() drives the activity through create, start and resume, so the plug-ins see a
        // running activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        PdfComposerPlugin.initiateFragment();
        // Runs the main-thread work that initiateFragment queued before instance is read;
        // PdfComposerPluginTest uses the same order.
        shadowOf(Looper.getMainLooper()).idle();
        PdfComposerPlugin pdf = PdfComposerPlugin.instance;
        // Each result the plug-in reports then shows in the log as "PdfHost.OnPdf: <message>".
        pdf._setUnityGameObjectNameAndMethodName("PdfHost", "OnPdf");
        pdf.createPdfDocument();
        pdf.createNewPage();
        // Lines go down 30 points apart from y 100, so "a,b,c" lands at 100, 130 and 160, and the
        // image then sits at y 190.
        int y = 100;
        for (String line : System.getProperty("example.text").split(",")) {
            pdf.drawText(line, 50, y);
            y += 30;
        }
        // Per PdfComposerPluginTest, an image path that does not exist still lets the PDF be
        // written.
        pdf.drawImage(System.getProperty("example.image"), 50, y, 200, 100);
        pdf.endPage();
        pdf.writeDocumentToFile(dir.getPath(), "composed.pdf");
        System.out.println("toast -> " + ShadowToast.getTextOfLatestToast());
        File composed = new File(dir, "composed.pdf");
        System.out.println("checkIfFileExist -> " + pdf.checkIfFileExist(composed.getPath()));
        // Robolectric records the viewer intent rather than launching it; if none was started,
        // view is null and the next line throws.
        pdf.openPdfFile(composed.getPath());
        Intent view = shadowOf(game).getNextStartedActivity();
        System.out.println("started " + view + " on " + view.getData());
        System.out.println("getDocumentDirectoryPath -> " + pdf.getDocumentDirectoryPath());
        System.out.println("checkFileManagementPermission -> " + pdf.checkFileManagementPermission());
        // requestPermission is private, so it is reached by reflection. Per PdfComposerPluginTest,
        // it reports "Permission Granted" when all-files access is already given, and otherwise
        // opens the settings screen.
        Method requestPermission = PdfComposerPlugin.class.getDeclaredMethod("requestPermission");
        requestPermission.setAccessible(true);
        requestPermission.invoke(pdf);

        System.out.println("Android: a mail app, com.fsck.k9, is installed");
        // Without a registered mailto handler, isSendAvailable would print false.
        EmailTest.installMailApp(game, "com.fsck.k9");
        Email email = Email.getInstance();
        email.initialize(game);
        System.out.println("isSendAvailable -> " + email.isSendAvailable());
        email.send(new String[]{System.getProperty("example.mail")}, null, null, "Composed PDF", "It is attached.",
                false, composed.getPath(), "application/pdf", "composed.pdf",
                result -> System.out.println("Email callback -> " + result));
        // Email.send starts a trampoline activity that carries the real mail intent in its
        // "email_intent" extra; EXTRA_STREAM holds the attachment's content URI.
        Intent wrapped = shadowOf(game).getNextStartedActivity();
        Intent mail = wrapped.getParcelableExtra("email_intent", Intent.class);
        System.out.println("started " + wrapped + " around " + mail + " with " + mail.getExtras().get(Intent.EXTRA_STREAM));
        System.out.println("Android: the user goes to the mail app and comes back");
        // Leaving for the mail app and returning is replayed as pause, stop, restart, start and
        // resume, and the result callback above prints when the trampoline reports it.
        Robolectric.buildActivity(EmailPluginActivity.class, wrapped).setup().pause().stop().restart().start().resume();

        SafUnityBridge.startCreatePdfDocument("SafHost", "OnSaved", "copy.pdf");
        String copy = Uri.fromFile(new File(dir, "copy.pdf")).toString();
        // The picker answers with a file URI in the output folder, and the proxy sends that URI to
        // SafHost.OnSaved.
        pick(copy);
        System.out.println("copyFileToSafUri -> " + SafUnityBridge.copyFileToSafUri(composed.getPath(), copy));
        // The proxy loads the HTML only after pick() answers, so finishLoading has to come after
        // pick().
        SafUnityBridge.startCreatePdfFromHtml("SafHost", "OnSaved", "page.pdf", System.getProperty("example.html"));
        System.out.println("Android: the page loads");
        SafUnityBridgeTest.finishLoading(pick(Uri.fromFile(new File(dir, "page.pdf")).toString()));
        // At 150 DPI the screenshot scale is 150/72, about 2.083, which makes the bitmap 1239 px
        // wide with 1754 px per A4 page.
        SafUnityBridge.startCreatePdfFromHtmlScreenshot("SafHost", "OnSaved", "shot.pdf", System.getProperty("example.html"), 150);
        System.out.println("Android: the page loads");
        SafUnityBridgeTest.finishLoading(pick(Uri.fromFile(new File(dir, "shot.pdf")).toString()));

        for (File file : dir.listFiles()) {
            System.out.println("file " + file + " (" + file.length() + " bytes)");
        }
    }

    /** Android: the "create document" picker that the proxy started answers with the document. */
    private SafProxyActivity pick(String document) {
        SafProxyActivity proxy = Robolectric.buildActivity(SafProxyActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(proxy).getNextStartedActivityForResult();
        System.out.println("Android: picker " + picker.intent + " titled "
                + picker.intent.getStringExtra(Intent.EXTRA_TITLE) + " answers " + document);
        // RESULT_OK with the document as data is what the proxy's onActivityResult needs to
        // continue.
        shadowOf(proxy).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(document)));
        return proxy;
    }
}
