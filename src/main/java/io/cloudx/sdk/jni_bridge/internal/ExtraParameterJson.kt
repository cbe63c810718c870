package io.cloudx.sdk.jni_bridge.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Decodes a JSON object blob into the `value` of an `extraParameters` entry.
 *
 *  - an object carrying the key `"value"` → [Result.Value] holding that value,
 *    converted to plain maps, lists and primitives;
 *  - malformed / non-object / no `value` → [Result.Invalid].
 */
internal object ExtraParameterJson {

    sealed interface Result {
        data class Value(val value: Any?) : Result
        object Invalid : Result
    }

    fun decode(json: String): Result {
        return try {
            val obj = JSONObject(json)
            // has() is true for an explicit JSON null, so {"value": null} gives Value(null), while
            // a missing key gives Invalid.
            if (obj.has("value")) Result.Value(convert(obj.opt("value"))) else Result.Invalid
        } catch (e: JSONException) {
            Result.Invalid
        }
    }

    private fun convert(o: Any?): Any? = when (o) {
        null, JSONObject.NULL -> null
        is JSONObject -> LinkedHashMap<String, Any?>(o.length()).apply {
            o.keys().forEach { k -> put(k, convert(o.get(k))) }
        }
        is JSONArray -> ArrayList<Any?>(o.length()).apply {
            for (i in 0 until o.length()) add(convert(o.get(i)))
        }
        else -> o // String / Number (Int|Long|Double) / Boolean
    }
}
