/*
 * Checks SafUnityBridge together with SafProxyActivity under Robolectric, with a plain activity as
 * Unity's current activity. Each bridge start call is followed by pick(), which builds the proxy
 * from the started intent, checks its picker and answers it. HTML jobs then need finishLoading,
 * because Robolectric's WebView never finishes a page itself. Written PDFs are read back with
 * PDFBox, and Unity callbacks are read from the log.
 */
package com.obledex.saf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SafUnityBridgeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity unity;

    @Before
    public void attachToUnity() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
    }

    private static List<String> callbacks() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Opens the proxy that the bridge started and answers its picker with the document, or cancels. */
    private SafProxyActivity pick(Uri document) {
        SafProxyActivity proxy = Robolectric.buildActivity(SafProxyActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("report.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(proxy).receiveResult(picker.intent, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(document));
        return proxy;
    }

    /**
     * The proxy's WebView is the first child of its content view; before the picker is answered
     * there is none, and this returns null.
     */
    private static WebView webView(SafProxyActivity proxy) {
        return (WebView) ((ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Plays the WebView's engine: the page has finished loading. */
    public static void finishLoading(SafProxyActivity proxy) {
        WebView web = webView(proxy);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** Checks for one A4 page and gives what is drawn on it. */
    private static String readA4Pdf(File file) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(1, pdf.getNumberOfPages());
            assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), 0);
            assertEquals(842, pdf.getPage(0).getMediaBox().getHeight(), 0);
            // Gives the page's raw content stream, so the drawing operators can be matched as
            // text, such as "0 0 595 842 re" for a rectangle.
            return new String(pdf.getPage(0).getContents().readAllBytes());
        }
    }

    @Test
    public void picksWhereToSaveAndCopiesThePdfThere() throws Exception {
        File source = tmp.newFile("made.pdf");
        Files.write(source.toPath(), "%PDF-1.4 made".getBytes());
        File picked = tmp.newFile("picked.pdf");
        // The picked file starts longer than the source, so equal bytes after the copy show the
        // old tail was removed.
        Files.write(picked.toPath(), "an older and longer document".getBytes());
        Uri document = Uri.fromFile(picked);

        SafUnityBridge.startCreatePdfDocument("Saf", "OnSaved", "report.pdf");
        assertTrue(pick(document).isFinishing());
        assertEquals(List.of("Saf.OnSaved: " + document), callbacks());

        assertTrue(SafUnityBridge.copyFileToSafUri(source.getPath(), document.toString()));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(picked.toPath()));
        // A source that does not exist gives false.
        assertFalse(SafUnityBridge.copyFileToSafUri(new File(tmp.getRoot(), "gone.pdf").getPath(), document.toString()));
    }

    @Test
    public void aCancelledPickerSendsAnEmptyMessage() {
        SafUnityBridge.startCreatePdfFromHtml("Saf", "OnSaved", "report.pdf", "https://example.org/");
        assertTrue(pick(null).isFinishing());
        assertEquals(List.of("Saf.OnSaved: "), callbacks());
    }

    @Test
    public void writesHtmlAsAPdf() throws Exception {
        File html = tmp.newFile("page.html");
        File picked = new File(tmp.getRoot(), "page.pdf");
        SafUnityBridge.startCreatePdfFromHtml("Saf", "OnSaved", "report.pdf", html.getPath());
        SafProxyActivity proxy = pick(Uri.fromFile(picked));
        // A plain path is loaded as its file URI.
        assertEquals(Uri.fromFile(html).toString(), shadowOf(webView(proxy)).getLastLoadedUrl());

        finishLoading(proxy);
        // The page is empty, so nothing is drawn: one A4 page with an empty content stream.
        assertEquals("", readA4Pdf(picked).trim());
        assertEquals(List.of("Saf.OnSaved: " + Uri.fromFile(picked)), callbacks());
    }

    @Test
    public void writesAnHtmlScreenshotAsAPdf() throws Exception {
        File picked = new File(tmp.getRoot(), "shot.pdf");
        SafUnityBridge.startCreatePdfFromHtmlScreenshot("Saf", "OnSaved", "report.pdf", "https://example.org/", 150);
        finishLoading(pick(Uri.fromFile(picked)));
        // The page shows its slice of the screenshot, scaled to the whole page.
        assertTrue(readA4Pdf(picked).contains("0 0 595 842 re"));
        assertEquals(List.of("Saf.OnSaved: " + Uri.fromFile(picked)), callbacks());
    }

    @Test
    public void aFailedWriteSendsAnEmptyMessage() {
        // In PRINT mode the view is drawn directly. Opening a file in a folder that does not exist
        // fails, so the reply is empty.
        SafUnityBridge.startCreatePdfFromHtmlEx("Saf", "OnSaved", "report.pdf", "https://example.org/", "PRINT", 300);
        finishLoading(pick(Uri.fromFile(new File(tmp.getRoot(), "no/such/folder.pdf"))));
        assertEquals(List.of("Saf.OnSaved: "), callbacks());
    }
}
