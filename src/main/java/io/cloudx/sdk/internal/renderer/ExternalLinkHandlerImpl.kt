/*
 * Opens a click-through URL outside the app, choosing how to launch it from the URI scheme alone.
 * invoke parses the string, launchModeForScheme picks one of three modes, and the matching try
 * method performs the launch. Every launch is wrapped in a Result, so failures come back as values
 * instead of exceptions. Each intent gets FLAG_ACTIVITY_NEW_TASK so it can be started from a
 * non-Activity context.
 */
package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent

import java.net.URISyntaxException
import java.util.Locale

/**
 * Scheme-aware external-screen launcher:
 * - `intent://` -> parse as Intent URI; try startActivity, fall back to
 *   `S.browser_fallback_url` in Custom Tabs if present.
 * - `market://` -> fire ACTION_VIEW directly.
 * - everything else -> Custom Tabs.
 *
 * Launch failures are returned as `Result.failure`.
 */
class ExternalLinkHandlerImpl(
    private val context: Context,
) : ExternalLinkHandler {

    override fun invoke(uri: String): Result<Unit> {
        // Uri.parse does not validate its input, so a scheme-less or odd string simply yields a
        // null or unusual scheme.
        val parsed = Uri.parse(uri)
        return when (launchModeForScheme(parsed.scheme)) {
            ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
            ExternalLaunchMode.Activity -> tryStartActivity(parsed)
            // http, https, any unknown scheme and a null scheme all open in Custom Tabs.
            ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(parsed)
        }
    }

    private fun tryStartIntentUri(uri: String): Result<Unit> {
        val intent = try {
            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
                // Clearing component and selector keeps an explicit target named inside the URI
                // from being honoured. The system must then resolve the intent from its action,
                // data and categories.
                component = null
                selector = null
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } catch (e: URISyntaxException) {
            // A malformed intent URI fails here before any launch is attempted.
            return Result.failure(e)
        }
        return runCatching { context.startActivity(intent) }
            .recoverCatching { error ->
                if (error is ActivityNotFoundException) {
                    // Intent.parseUri stores S.browser_fallback_url as a string extra under this
                    // key. When the extra is absent, the original ActivityNotFoundException is
                    // rethrown and becomes the failure.
                    val fallback = intent.getStringExtra("browser_fallback_url")
                        ?: throw error
                    val builder = CustomTabsIntent.Builder()
                        .setUrlBarHidingEnabled(true)
                        .build()
                    builder.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    builder.launchUrl(context, Uri.parse(fallback))
                } else {
                    // Any error other than ActivityNotFoundException, such as a SecurityException,
                    // skips the fallback and is returned as the failure.
                    throw error
                }
            }
    }

    private fun tryStartCustomTabs(url: Uri): Result<Unit> = runCatching {
        val builder = CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(true)
            .build()
        builder.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        builder.launchUrl(context, url)
    }

    private fun tryStartActivity(url: Uri): Result<Unit> = runCatching {
        val intent = Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Routes from the URI scheme alone -- no [Intent] ever needs to be parsed. `null` (an
     * un-schemed URL) and `http`/`https` fall through to [ExternalLaunchMode.CustomTabs].
     */
    @VisibleForTesting
    internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode = when (scheme?.lowercase(Locale.ROOT)) {
        INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
        // market links bypass Custom Tabs and go to a plain ACTION_VIEW intent.
        MARKET_SCHEME -> ExternalLaunchMode.Activity
        else -> ExternalLaunchMode.CustomTabs
    }

    private companion object {
        private const val INTENT_SCHEME = "intent"
        private const val MARKET_SCHEME = "market"
    }
}
