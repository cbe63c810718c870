/*
 * Shows a native ad's single media URL in a WebView with scripts turned off. The page it builds
 * holds either a muted, looping video or an image, depending on the URL's extension. Either one
 * fills the view and keeps its aspect ratio.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.webkit.WebView
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl

/** The media view of a CloudX native ad: its image or video URL shown scaled to fit. */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
internal class NativeMediaWebView(context: Context, url: String) : WebView(context) {
    init {
        // The page is static markup, so scripts are not needed. With the gesture setting on, any
        // playback with sound must start from a tap.
        settings.javaScriptEnabled = false
        settings.mediaPlaybackRequiresUserGesture = true
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        // Quotes and angle brackets in the URL are escaped so that the URL stays inside the src
        // attribute. The video check below still tests the raw url.
        val src = TextUtils.htmlEncode(url)
        // A URL counts as video when it ends in .mp4, .webm or .m3u8, in any letter case, either
        // at the very end or just before a query. So "clip.MP4?x=1" is a video, while
        // "clip.mp4.jpg" and "clip.mp4#t" become images.
        val isVideo = Regex("\\.(mp4|webm|m3u8)(\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(url)
        val media = if (isVideo) "<video src=\"$src\" autoplay muted loop playsinline style=\"width:100%;height:100%;object-fit:contain\"></video>"
        else "<img src=\"$src\" style=\"width:100%;height:100%;object-fit:contain\">"
        loadDataWithDefaultBaseUrl("<!DOCTYPE html><html><body style=\"margin:0;background:#000\">$media</body></html>")
    }
}
