/*
 * Exposes static entry points that Unity calls through AndroidJavaClass to launch SafProxyActivity
 * or to copy a file into a content URI. Each start method takes the current Unity activity and
 * packs the callback object name, callback method name and suggested file name into intent extras.
 * The HTML variants also pass an HTML path or URL, and some add a capture mode and DPI.
 * copyFileToSafUri is a separate synchronous step that writes a local file to a destination URI
 * string.
 */
package com.obledex.saf

import android.content.Intent
import android.net.Uri
import com.unity3d.player.UnityPlayer
import java.io.FileInputStream
import kotlin.jvm.JvmStatic

/**
 * Unity에서 Android.AndroidJavaClass로 호출하는 브리지.
 * - com.obledex.saf.SafUnityBridge
 * - startCreatePdfDocument(gameObject, callbackMethod, suggestedFileName)
 * - copyFileToSafUri(sourceFilePath, destUriString)
 */
object SafUnityBridge {

    /**
     * Unity 쪽에서 호출:
     * SafUnityBridge.startCreatePdfDocument(objectName, methodName, fileName);
     *
     * -> 프록시 액티비티를 띄우고, SAF "새로 만들기" 플로우 시작
     */
    @JvmStatic
    fun startCreatePdfDocument(
        gameObject: String,
        callbackMethod: String,
        suggestedFileName: String
    ) {
        // With no current activity the method returns silently, so the Unity caller gets no launch
        // and no error.
        val activity = UnityPlayer.currentActivity ?: return

        val intent = Intent(activity, SafProxyActivity::class.java).apply {
            // The extra keys are string literals repeated in every start method, so renaming one
            // means changing each copy.
            putExtra("com.obledex.saf.extra.GAME_OBJECT", gameObject)
            putExtra("com.obledex.saf.extra.CALLBACK_METHOD", callbackMethod)
            putExtra("com.obledex.saf.extra.SUGGESTED_FILE", suggestedFileName)
            // This flag opens the proxy activity without a transition animation.
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        activity.startActivity(intent)
    }

    /**
     * Unity 쪽에서 호출:
     * SafUnityBridge.copyFileToSafUri(sourceFilePath, destUriString);
     *
     * -> sourceFilePath: 복사할 원본 파일 경로
     * -> destUriString : SAF가 돌려준 사용자 선택 위치
     */
    @JvmStatic
    fun copyFileToSafUri(sourceFilePath: String, destUriString: String): Boolean {
        // A missing activity returns false, which looks the same to the caller as a failed copy.
        val activity = UnityPlayer.currentActivity ?: return false
        val destUri = Uri.parse(destUriString)

        return try {
            // The output is opened in "wt" mode, which truncates the destination before writing. A
            // null stream from the resolver throws at !!, and that exception is caught below. use
            // closes both streams even when the copy fails.
            FileInputStream(sourceFilePath).use { inp ->
                activity.contentResolver.openOutputStream(destUri, "wt")!!.use { out ->
                    inp.copyTo(out)
                }
            }
            true
        } catch (_: Exception) {
            // Any exception, such as a missing source file or a denied URI, collapses into false.
            false
        }
    }

    @JvmStatic
    fun startCreatePdfFromHtml(
        gameObject: String,
        callbackMethod: String,
        suggestedFileName: String,
        htmlPathOrUrl: String
    ) {
        val activity = UnityPlayer.currentActivity ?: return

        val intent = Intent(activity, SafProxyActivity::class.java).apply {
            putExtra("com.obledex.saf.extra.GAME_OBJECT", gameObject)
            putExtra("com.obledex.saf.extra.CALLBACK_METHOD", callbackMethod)
            putExtra("com.obledex.saf.extra.SUGGESTED_FILE", suggestedFileName)
            // This method adds the HTML source to the extras but sets no capture mode or DPI.
            putExtra("com.obledex.saf.extra.HTML_PATH", htmlPathOrUrl)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        activity.startActivity(intent)
    }

    @JvmStatic
    fun startCreatePdfFromHtmlScreenshot(
        gameObject: String,
        callbackMethod: String,
        suggestedFileName: String,
        htmlPathOrUrl: String,
        dpi: Int = 300
    ) {
        val activity = UnityPlayer.currentActivity ?: return
        val intent = Intent(activity, SafProxyActivity::class.java).apply {
            putExtra("com.obledex.saf.extra.GAME_OBJECT", gameObject)
            putExtra("com.obledex.saf.extra.CALLBACK_METHOD", callbackMethod)
            putExtra("com.obledex.saf.extra.SUGGESTED_FILE", suggestedFileName)
            putExtra("com.obledex.saf.extra.HTML_PATH", htmlPathOrUrl)
            // The capture mode is fixed to "SCREENSHOT" here, while startCreatePdfFromHtmlEx takes
            // it from the caller.
            putExtra("com.obledex.saf.extra.CAPTURE_MODE", "SCREENSHOT")
            putExtra("com.obledex.saf.extra.DPI", dpi)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        activity.startActivity(intent)
    }

    // 캡처 모드와 DPI를 직접 지정하는 버전
    @JvmStatic
    fun startCreatePdfFromHtmlEx(
        gameObject: String,
        callbackMethod: String,
        suggestedFileName: String,
        htmlPathOrUrl: String,
        captureMode: String,
        dpi: Int                 // 예: 300
    ) {
        val activity = UnityPlayer.currentActivity ?: return
        // Unlike the other start methods, this intent adds no FLAG_ACTIVITY_NO_ANIMATION.
        val intent = Intent(activity, SafProxyActivity::class.java).apply {
            putExtra("com.obledex.saf.extra.GAME_OBJECT", gameObject)
            putExtra("com.obledex.saf.extra.CALLBACK_METHOD", callbackMethod)
            putExtra("com.obledex.saf.extra.SUGGESTED_FILE", suggestedFileName)
            putExtra("com.obledex.saf.extra.HTML_PATH", htmlPathOrUrl)
            putExtra("com.obledex.saf.extra.CAPTURE_MODE", captureMode)
            putExtra("com.obledex.saf.extra.DPI", dpi)
        }
        activity.startActivity(intent)
    }
}
