package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent

/**
 * [FillSourceNotifier] that, when [isEnabled] returns true, broadcasts a fill-source event
 * restricted to the app's own package.
 *
 * Receiver contract:
 * intent action [ACTION] (`io.cloudx.sdk.debug.FILL_SOURCE`), package the app's package name,
 * extras [EXTRA_AD_UNIT_ID], [EXTRA_AUCTION_ID], [EXTRA_FILL_SOURCE].
 *
 * A failure while sending the broadcast is ignored.
 *
 * @property context The broadcast is sent via [Context.sendBroadcast].
 * @param isEnabled Gate evaluated on every event.
 * @param intentFactory Factory for the [Intent] built for an action.
 * @param broadcastSender Invoked to dispatch the built [Intent]; defaults to `context.sendBroadcast`.
 */
class BroadcastFillSourceNotifier(
    private val context: Context,
    private val isEnabled: () -> Boolean = { false },
    private val intentFactory: (String) -> Intent = { action -> Intent(action) },
    private val broadcastSender: (Intent) -> Unit = { context.sendBroadcast(it) },
) : FillSourceNotifier {

    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) {
        // Checked on every event, so toggling the gate takes effect at once. When it returns
        // false, no intent is built.
        if (!isEnabled()) return
        val intent = intentFactory(ACTION).apply {
            // Restricts delivery to receivers inside the app's own package.
            setPackage(context.packageName)
            putExtra(EXTRA_AD_UNIT_ID, adUnitId)
            putExtra(EXTRA_AUCTION_ID, auctionId)
            putExtra(EXTRA_FILL_SOURCE, fillSource)
        }
        // A throwing sender is swallowed and its result ignored, so a broadcast failure never
        // reaches the load-success caller.
        runCatching { broadcastSender(intent) }
    }

    private companion object {
        /** Broadcast intent action for the fill-source event. */
        const val ACTION = "io.cloudx.sdk.debug.FILL_SOURCE"
        /**
         * These extra keys are the receiver contract. Renaming them silently breaks existing
         * receivers.
         */
        const val EXTRA_AD_UNIT_ID = "adUnitId"
        const val EXTRA_AUCTION_ID = "auctionId"
        const val EXTRA_FILL_SOURCE = "fillSource"
    }
}
