/*
 * Checks PdfComposerPlugin under Robolectric, with a plain activity serving as Unity's current
 * activity. Each test composes, writes or opens PDFs, or drives the permission flow. It then
 * checks the file read back through PDFBox, the latest toast, or the callbacks sent to Unity,
 * which the log records under tag "Unity". The setup must set the storage root and run
 * initiateFragment, then idle the main looper before reading instance, so that each test gets a
 * plug-in wired to this test's activity.
 */
package com.BradaRel.PdfComposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PdfComposerPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private PdfComposerPlugin plugin;

    @Before
    public void attachToUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // A fixed folder, as FileProvider keeps the roots it first saw.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external").toAbsolutePath());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        PdfComposerPlugin.initiateFragment();
        // Runs the main-thread work that initiateFragment queued, before instance is read.
        shadowOf(Looper.getMainLooper()).idle();
        plugin = PdfComposerPlugin.instance;
        plugin._setUnityGameObjectNameAndMethodName("Pdf", "OnPdf");
    }

    /**
     * Gives the messages sent to Unity in order, in the form "object.method: message". Robolectric
     * clears the log between tests, so the list only holds the current test's messages.
     */
    private static List<String> callbacks() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Text drawn before any page should be dropped, and page two draws an image that does not
     * exist, yet the file must still be written. The target folder may not exist yet.
     */
    private File compose(File dir) throws Exception {
        File image = tmp.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        plugin.createPdfDocument();
        plugin.drawText("before any page", 10, 10);
        plugin.createNewPage();
        plugin.drawText("Invoice 42", 50, 100);
        plugin.drawImage(image.getPath(), 50, 200, 100, 50);
        plugin.endPage();
        plugin.createNewPage();
        plugin.drawText("Total 7.50", 50, 100);
        plugin.drawImage(new File(dir, "missing.png").getPath(), 0, 0, 10, 10);
        plugin.endPage();
        plugin.writeDocumentToFile(dir.getPath(), "invoice.pdf");
        return new File(dir, "invoice.pdf");
    }

    @Test
    public void composesAndSavesAPdf() throws Exception {
        // "reports/2024" does not exist, so this also checks that writeDocumentToFile creates the
        // missing folders.
        File pdf = compose(new File(tmp.getRoot(), "reports/2024"));

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            // Page index 1 is the second page; its expected media box is 792 by 1120.
            assertEquals(792, doc.getPage(1).getMediaBox().getWidth(), 0);
            assertEquals(1120, doc.getPage(1).getMediaBox().getHeight(), 0);
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Invoice 42") && text.contains("Total 7.50"));
            assertFalse(text.contains("before any page"));
        }
        assertEquals("PDF file generated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Pdf.OnPdf: Pdf Created Successfully"), callbacks());
        assertTrue(plugin.checkIfFileExist(pdf.getPath()));
        assertFalse(plugin.checkIfFileExist(pdf.getPath() + ".bak"));
    }

    @Test
    public void aTargetThatIsAFolderIsNotCreated() throws Exception {
        File dir = tmp.newFolder("out");
        new File(dir, "report.pdf").mkdir();
        plugin.createPdfDocument();
        plugin.createNewPage();
        plugin.endPage();
        plugin.writeDocumentToFile(dir.getPath(), "report.pdf");
        plugin.createPdfDocument();
        plugin.writeDocumentToFile(tmp.newFile("taken").getPath(), "report.pdf");
        assertEquals(List.of("Pdf.OnPdf: Pdf Not Created", "Pdf.OnPdf: Pdf Not Created"), callbacks());
    }

    @Test
    public void opensAPdfInTheDocumentDirectory() throws Exception {
        // The expected URI maps this folder under the provider's "external" root, so the file must
        // lie below getDocumentDirectoryPath().
        File pdf = compose(new File(plugin.getDocumentDirectoryPath(), "Documents"));
        plugin.openPdfFile(pdf.getPath());

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.obledex.uroflow.fileprovider/external/Documents/invoice.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                view.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Index 1 because compose already sent "Pdf Created Successfully".
        assertEquals("Pdf.OnPdf: Pdf Opened Successfully", callbacks().get(1));
    }

    @Test
    public void withNoViewerThePdfIsNotOpened() throws Exception {
        File pdf = compose(new File(plugin.getDocumentDirectoryPath()));
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, and no PDF viewer is installed here.
        shadowOf(activity.getApplication()).checkActivities(true);
        plugin.openPdfFile(pdf.getPath());
        assertEquals("There is no app to load corresponding PDF", ShadowToast.getTextOfLatestToast());
        assertEquals("Pdf.OnPdf: Pdf Not Opened", callbacks().get(1));
    }

    @Test
    public void requestsStoragePermission() throws Exception {
        Method request = PdfComposerPlugin.class.getDeclaredMethod("requestPermission");
        request.setAccessible(true);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(plugin.checkFileManagementPermission());

        // Without all-files access, the request opens that permission's settings screen for this
        // package and sends nothing to Unity.
        request.invoke(plugin);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.obledex.uroflow", settings.getDataString());
        assertTrue(callbacks().isEmpty());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the app op is allowed, the same call reports "Permission Granted" instead.
        request.invoke(plugin);
        assertEquals(List.of("Pdf.OnPdf: Permission Granted"), callbacks());
    }

    @Test
    public void permissionAnswersReachUnity() {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Only request code 200 is handled. All granted gives Granted, one denial gives Denied,
        // and an empty result gives Denied; code 7 sends nothing, so four calls give three
        // messages.
        plugin.onRequestPermissionsResult(200, asked, new int[]{granted, granted, granted});
        plugin.onRequestPermissionsResult(200, asked, new int[]{granted, denied, granted});
        plugin.onRequestPermissionsResult(200, asked, new int[0]);
        plugin.onRequestPermissionsResult(7, asked, new int[]{granted, granted, granted});
        assertEquals(List.of("Pdf.OnPdf: Permission Granted", "Pdf.OnPdf: Permission Denied",
                "Pdf.OnPdf: Permission Denied"), callbacks());
    }

    @Test
    public void belowAndroid11ReadAndWriteAreEnough() {
        // On API 29 (Q), read and write are enough, so the third result, which is denied, is not
        // counted and a null names array is accepted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(plugin.checkFileManagementPermission());
        int granted = PackageManager.PERMISSION_GRANTED;
        plugin.onRequestPermissionsResult(200, new String[3], new int[]{granted, granted, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("Pdf.OnPdf: Permission Granted"), callbacks());
    }

    @Test
    public void nothingReachesUnityWithoutBothNames() throws Exception {
        // An empty method name, and then an empty object name, each keep every message from Unity.
        plugin._setUnityGameObjectNameAndMethodName("Pdf", "");
        compose(tmp.newFolder("out"));
        plugin._setUnityGameObjectNameAndMethodName("", "OnPdf");
        plugin.onRequestPermissionsResult(200, new String[3], new int[0]);
        assertTrue(callbacks().isEmpty());
    }
}
