/*
 * Converts in both directions between org.json objects and Android Bundles, recursing into nested
 * objects. The JSON-to-Bundle direction maps each supported value to its typed put and sends
 * arrays through putJsonArray. The Bundle-to-JSON direction goes through bundleToJsonObject, which
 * reads values one key at a time through the function passed in and sends object arrays, lists and
 * floating-point arrays through putBundleArray. Values that cannot be converted are skipped rather
 * than failing the whole conversion, and most skips are logged as warnings.
 */
package io.cloudx.sdk.internal.util

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nested objects are converted recursively. JSONObject.NULL and any other unlisted type fall to
 * the warning branch, so that key is absent from the result.
 */
internal fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    for (key in this.keys()) {
        when (val value = this.opt(key)) {
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> putJsonArray(bundle, key, value)
            else -> CXLogger.w(
                tag = "JSONObject.toBundle",
                message = "Unsupported type for key '$key': ${value?.javaClass?.name}",
            )
        }
    }
    return bundle
}

/**
 * Passes the bundle's own key set and reader, so the shared converter's per-key error handling
 * also covers bundle values that throw when read.
 */
internal fun Bundle.toJsonObject(): JSONObject = bundleToJsonObject(keySet()) { key -> get(key) }

/**
 * Converts supported values to JSON. Missing, unreadable or unsupported values are skipped
 * instead of failing the complete object.
 */
internal fun bundleToJsonObject(keys: Set<String>, valueForKey: (String) -> Any?): JSONObject {
    val jsonObject = JSONObject()
    for (key in keys) {
        // Blank keys are dropped silently, with no log.
        if (key.isBlank()) continue

        val value = try {
            // A null value skips the key with no output and no log. A read that throws is logged
            // and skipped, so one bad entry never aborts the whole object.
            valueForKey(key) ?: continue
        } catch (throwable: Throwable) {
            CXLogger.w(
                tag = "Bundle.toJsonObject",
                message = "Skipping key '$key' because value read failed: ${throwable.javaClass.name}: ${throwable.message}",
            )
            continue
        }

        when (value) {
            is String -> jsonObject.put(key, value)
            is Boolean -> jsonObject.put(key, value)
            is Int -> jsonObject.put(key, value)
            is Long -> jsonObject.put(key, value)
            is Double -> if (value.isFinite()) jsonObject.put(key, value) else {
                logUnsupportedBundleValue(key, value)
            }

            is Float -> if (value.isFinite()) jsonObject.put(key, value) else {
                logUnsupportedBundleValue(key, value)
            }

            is JSONObject -> jsonObject.put(key, value)
            is JSONArray -> jsonObject.put(key, value)
            is Bundle -> {
                val nestedJson = value.toJsonObject()
                // A nested bundle with nothing convertible produces no key at all, rather than an
                // empty object.
                if (nestedJson.length() > 0) {
                    jsonObject.put(key, nestedJson)
                }
            }

            is Array<*> -> putBundleArray(jsonObject, key, value.asList())
            is ArrayList<*> -> putBundleArray(jsonObject, key, value)
            is BooleanArray -> {
                // Boolean, int and long arrays keep every element and are written even when empty.
                // Lists and floating-point arrays go through putBundleArray instead, which drops
                // the key when no element survives.
                val jsonArray = JSONArray()
                for (item in value) {
                    jsonArray.put(item)
                }
                jsonObject.put(key, jsonArray)
            }

            is IntArray -> {
                val jsonArray = JSONArray()
                for (item in value) {
                    jsonArray.put(item)
                }
                jsonObject.put(key, jsonArray)
            }

            is LongArray -> {
                val jsonArray = JSONArray()
                for (item in value) {
                    jsonArray.put(item)
                }
                jsonObject.put(key, jsonArray)
            }

            is DoubleArray -> putBundleArray(jsonObject, key, value.toList())
            is FloatArray -> putBundleArray(jsonObject, key, value.toList())
            else -> logUnsupportedBundleValue(key, value)
        }
    }
    return jsonObject
}

private fun putJsonArray(bundle: Bundle, key: String, value: JSONArray) {
    val length = value.length()
    // An empty JSON array becomes an empty string array, since there is no element from which to
    // pick a type.
    if (length == 0) {
        bundle.putStringArray(key, emptyArray())
        return
    }

    // Only the first element decides the form. If it is an object, later non-object entries are
    // logged and skipped. Otherwise every entry, objects included, is stored as a string, so [1,
    // true] becomes ["1", "true"].
    if (value.opt(0) is JSONObject) {
        val items = ArrayList<Bundle>(value.length())
        for (index in 0 until length) {
            when (val item = value.opt(index)) {
                is JSONObject -> items.add(item.toBundle())

                else -> CXLogger.w(
                    tag = "JSONObject.toBundle",
                    message = "Skipping mixed-type array at key '$key' (entry $index is ${item?.javaClass?.name}, expected JSONObject)",
                )
            }
        }
        bundle.putParcelableArrayList(key, items)
    } else {
        bundle.putStringArray(key, Array(length) { index -> value.optString(index) })
    }
}

/**
 * Nulls are dropped without a log. Warnings name the element by position, such as "tags[2]", so
 * the failing item can be found.
 */
private fun putBundleArray(jsonObject: JSONObject, key: String, values: Iterable<Any?>) {
    val jsonArray = JSONArray()
    for ((index, value) in values.withIndex()) {
        when (value) {
            null -> Unit
            is String -> jsonArray.put(value)
            is Boolean -> jsonArray.put(value)
            is Int -> jsonArray.put(value)
            is Long -> jsonArray.put(value)
            is Double -> if (value.isFinite()) jsonArray.put(value) else {
                logUnsupportedBundleValue("$key[$index]", value)
            }

            is Float -> if (value.isFinite()) jsonArray.put(value) else {
                logUnsupportedBundleValue("$key[$index]", value)
            }

            is Bundle -> {
                val json = value.toJsonObject()
                if (json.length() > 0) {
                    jsonArray.put(json)
                }
            }

            else -> logUnsupportedBundleValue("$key[$index]", value)
        }
    }
    // The key is written only when at least one element converted.
    if (jsonArray.length() > 0) {
        jsonObject.put(key, jsonArray)
    }
}

private fun logUnsupportedBundleValue(key: String, value: Any?) {
    CXLogger.w(
        tag = "Bundle.toJsonObject",
        message = "Unsupported type for key '$key': ${value?.javaClass?.name}",
    )
}
