/*
 * Lets the user pick a new PDF document through the system "create document" picker and reports
 * the chosen URI to a Unity object. When an HTML path is given, the activity also loads that page
 * in a WebView; once the page finishes, it lays the page out at A4 width and writes it to the
 * picked URI as a PDF. It renders either the view itself or a bitmap screenshot at the requested
 * DPI. Every path ends in reply(), which sends the URI, or an empty string on cancel or failure,
 * and then finishes the activity.
 */
package com.obledex.saf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.webkit.WebViewClient
import com.unity3d.player.UnityPlayer
import java.io.File

/**
 * SafUnityBridge가 띄우는 프록시 액티비티.
 * - SAF "새로 만들기"로 사용자가 고른 PDF 문서의 URI를 Unity에 돌려준다.
 * - HTML_PATH가 있으면 그 페이지를 WebView로 그려 그 문서에 PDF로 쓴다.
 */
class SafProxyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated, the earlier picker is still running and its result still
        // arrives, so a second picker is not started.
        if (savedInstanceState != null) return

        val pick = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_TITLE, intent.getStringExtra("com.obledex.saf.extra.SUGGESTED_FILE"))
        }
        startActivityForResult(pick, REQUEST_CREATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancel or an answer without data gives an empty message. The request code is not
        // checked.
        if (resultCode != RESULT_OK || uri == null) return reply("")
        val html = intent.getStringExtra("com.obledex.saf.extra.HTML_PATH") ?: return reply(uri.toString())

        val web = WebView(this)
        web.settings.allowFileAccess = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                reply(if (writePdf(view, uri)) uri.toString() else "")
            }
        }
        setContentView(web)
        web.loadUrl(if (Uri.parse(html).scheme != null) html else Uri.fromFile(File(html)).toString())
    }

    // 페이지 너비에 맞춰 배치한 뒤, 높이에 따라 A4 페이지 수를 정한다.
    private fun writePdf(web: WebView, uri: Uri): Boolean = try {
        val screenshot = intent.getStringExtra("com.obledex.saf.extra.CAPTURE_MODE") == "SCREENSHOT"
        // Print mode draws at scale 1 (595 by 842). Screenshot mode uses DPI/72, so the default of
        // 300 gives 4.1667, a bitmap 2479 wide and pages of 3508 px.
        val scale = if (screenshot) intent.getIntExtra("com.obledex.saf.extra.DPI", 300) / 72f else 1f
        val width = (PAGE_WIDTH * scale).toInt()
        val pageHeight = (PAGE_HEIGHT * scale).toInt()
        web.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val height = web.measuredHeight
        web.layout(0, 0, width, height)
        // Ceiling division: a height of 2000 with pages of 842 gives (2000+841)/842 = 3 pages, and
        // a height of 0 still gives 1.
        val pages = maxOf(1, (height + pageHeight - 1) / pageHeight)

        // createBitmap rejects a zero height, hence the floor of 1.
        val shot = if (screenshot) Bitmap.createBitmap(width, maxOf(1, height), Bitmap.Config.ARGB_8888) else null
        shot?.let { web.draw(Canvas(it)) }

        val document = PdfDocument()
        for (i in 0 until pages) {
            val page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, i + 1).create())
            if (shot != null) {
                // Slice i is taken in bitmap pixels and scaled down onto the whole A4 page.
                val slice = Rect(0, i * pageHeight, width, (i + 1) * pageHeight)
                page.canvas.drawBitmap(shot, slice, Rect(0, 0, PAGE_WIDTH, PAGE_HEIGHT), null)
            } else {
                // Each page has a fresh canvas, so shifting up by i pages lets page i show its
                // part of the laid-out view.
                page.canvas.translate(0f, -(i * PAGE_HEIGHT).toFloat())
                web.draw(page.canvas)
            }
            document.finishPage(page)
        }
        try {
            // Mode "wt" truncates the document, so a longer older file leaves no tail. A null
            // stream fails the !!, and any failure then becomes false.
            contentResolver.openOutputStream(uri, "wt")!!.use { document.writeTo(it) }
        } finally {
            document.close()
        }
        true
    } catch (_: Exception) {
        false
    }

    private fun reply(message: String) {
        UnityPlayer.UnitySendMessage(
            intent.getStringExtra("com.obledex.saf.extra.GAME_OBJECT"),
            intent.getStringExtra("com.obledex.saf.extra.CALLBACK_METHOD"),
            message
        )
        finish()
    }

    private companion object {
        const val REQUEST_CREATE = 1
        /**
         * A4 in PDF points, at 72 per inch.
         */
        const val PAGE_WIDTH = 595
        const val PAGE_HEIGHT = 842
    }
}
