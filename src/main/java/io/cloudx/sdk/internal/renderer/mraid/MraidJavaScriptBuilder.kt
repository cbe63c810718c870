package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate
import io.cloudx.sdk.internal.renderer.toJavaScriptPlaceholderValue

/**
 * Builds the MRAID runtime (`window.mraid` and the `mraid._internal` hooks MraidManager calls)
 * from the assets/cloudx_mraid.js template.
 */
internal class MraidJavaScriptBuilder(private val context: Context) {

    fun build(
        placementType: MraidPlacementType,
        supportsInlineVideo: Boolean,
        advertisingId: String,
        lat: Boolean,
    ): String = renderJsTemplate(
        template(context),
        mapOf(
            "PLACEMENT_TYPE" to placementType.value,
            "INLINE_VIDEO" to supportsInlineVideo.toString(),
            "IFA" to advertisingId.toJavaScriptPlaceholderValue(),
            "LAT" to lat.toString(),
        ),
    )

    private companion object {
        @Volatile
        var cached: String? = null

        fun template(context: Context): String =
            cached ?: context.assets.open("cloudx_mraid.js").bufferedReader().use { it.readText() }.also { cached = it }
    }
}

/** The inline-video mute script and the origins it runs in. */
internal object InlineVideoMuteJavaScript {
    /**
     * Inline MRAID video starts muted so autoplay policy allows playback; an unmute without a user
     * gesture is reverted and reported through the clxInlineVideoMute interface.
     */
    const val SCRIPT: String = """(function () {
  var gestured = false;
  ['touchstart', 'mousedown', 'keydown'].forEach(function (t) {
    window.addEventListener(t, function () { gestured = true; }, true);
  });
  document.addEventListener('play', function (e) {
    var v = e.target;
    if (v && v.tagName === 'VIDEO' && !gestured) v.muted = true;
  }, true);
  document.addEventListener('volumechange', function (e) {
    var v = e.target;
    if (v && v.tagName === 'VIDEO' && !v.muted && !gestured) {
      v.muted = true;
      if (window.clxInlineVideoMute) window.clxInlineVideoMute.onUnmuteDenied();
    }
  }, true);
})();"""

    val ALLOWED_ORIGINS: Set<String> = MraidWebView.MRAID_ALLOWED_ORIGINS
}
