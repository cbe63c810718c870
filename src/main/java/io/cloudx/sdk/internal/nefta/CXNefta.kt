/*
 * Keeps the Nefta session state and makes the Nefta init call. CXNeftaStateRepository loads a
 * NeftaState from shared preferences when constructed, and save replaces it both in memory and on
 * disk. CXNeftaRequestProvider builds the init body and headers from a nuid and a session id,
 * leaving the nuid out when it is empty. CXNeftaApi posts that body through the retrying HTTP
 * client and reads the nuid from a 200 answer. Unset state fields default to empty strings and
 * zeros.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The Nefta session state the bid request carries. */
internal data class NeftaState(
    val nuid: String = "",
    val sessionId: Int = 0,
    val sessionStartTimestamp: Long = 0L,
    val lastActiveTimestamp: Long = 0L,
    val adOpportunityId: Int = 0,
) {
    /**
     * Another name for sessionStartTimestamp; both give the same value.
     */
    val sessionStartTime: Long get() = sessionStartTimestamp
}

/** Keeps [NeftaState] in shared preferences. */
internal class CXNeftaStateRepository(private val prefs: android.content.SharedPreferences) {
    /**
     * Volatile so that a save on one thread is visible to readers on others; the starting value
     * comes from prefs when the repository is built, with defaults for missing keys.
     */
    @Volatile
    var state: NeftaState = NeftaState(
        nuid = prefs.getString(KEY_NUID, "").orEmpty(),
        sessionId = prefs.getInt(KEY_SESSION_ID, 0),
        sessionStartTimestamp = prefs.getLong(KEY_SESSION_START, 0L),
        lastActiveTimestamp = prefs.getLong(KEY_LAST_ACTIVE, 0L),
        adOpportunityId = prefs.getInt(KEY_AD_OPPORTUNITY, 0),
    )
        private set

    /**
     * Memory is updated first, and apply writes asynchronously, so state is current at once while
     * the prefs file catches up afterwards.
     */
    fun save(newState: NeftaState) {
        state = newState
        prefs.edit()
            .putString(KEY_NUID, newState.nuid)
            .putInt(KEY_SESSION_ID, newState.sessionId)
            .putLong(KEY_SESSION_START, newState.sessionStartTimestamp)
            .putLong(KEY_LAST_ACTIVE, newState.lastActiveTimestamp)
            .putInt(KEY_AD_OPPORTUNITY, newState.adOpportunityId)
            .apply()
    }

    fun cancel() = Unit

    companion object {
        private const val PREFS = "cloudx_nefta_state"
        private const val KEY_NUID = "nuid"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START = "session_start"
        private const val KEY_LAST_ACTIVE = "last_active"
        private const val KEY_AD_OPPORTUNITY = "ad_opportunity_id"

        fun create(context: Context) = CXNeftaStateRepository(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}

/** Builds the Nefta init request. */
internal class CXNeftaRequestProvider(private val context: Context, private val country: String?) {
    /**
     * With an empty nuid no header is sent, so a request made before any nuid is stored goes out
     * without X-Nefta-Nuid.
     */
    fun buildHeaders(nuid: String): Map<String, String> =
        if (nuid.isEmpty()) emptyMap() else mapOf("X-Nefta-Nuid" to nuid)

    /**
     * putOpt skips nulls, so an empty nuid or an empty or null country is left out of the body;
     * session_id, app_id and sdk_version are always present.
     */
    fun buildInitRequest(nuid: String, sessionId: Int): JSONObject = JSONObject()
        .putOpt("nuid", nuid.ifEmpty { null })
        .put("session_id", sessionId)
        .put("app_id", context.packageName)
        .putOpt("country", country?.ifEmpty { null })
        .put("sdk_version", SDK_VERSION)
}

internal data class NeftaInitResponse(val nuid: String)

/** POSTs the init request to the config's neftaInitURL; the answer gives the user's nuid. */
internal class CXNeftaApi(private val context: Context, private val url: String) {
    /**
     * Runs on the IO context. It builds a JSON POST to url and adds each given header before
     * sending.
     */
    suspend fun init(body: JSONObject, headers: Map<String, String>): CXResult<NeftaInitResponse> = withIOContext {
        val builder = Request.Builder().url(url).post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        headers.forEach { (k, v) -> builder.header(k, v) }
        try {
            // executeWithRetry decides how many attempts are made, and use closes the response on
            // every path out of the block.
            CloudXHttpClient.clientFor(context, url).executeWithRetry(builder.build()).use { response ->
                val text = response.body?.string().orEmpty()
                // The body is read before the status check. Any code other than 200, 204 included,
                // becomes NETWORK_ERROR with the code in the message.
                if (response.code != 200) return@use CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
                // A 200 whose body is not JSON or has no nuid throws here, and the general catch
                // below turns that into NETWORK_ERROR.
                CXResult.Success(NeftaInitResponse(JSONObject(text).getString("nuid")))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a failed
            // result.
            throw e
        } catch (e: Exception) {
            // Every other exception, from the network or from parsing, becomes NETWORK_ERROR with
            // the exception attached.
            CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
        }
    }
}
