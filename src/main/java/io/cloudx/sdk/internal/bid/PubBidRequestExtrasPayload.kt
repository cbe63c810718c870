package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXLogger
import org.json.JSONArray
import org.json.JSONObject

private const val MIN_FLOOR_KEY = "minFloor"
private const val MIN_FLOORS_KEY = "minFloors"

/**
 * Validates and converts a single per-request extra.
 *
 * The two recognized keys ([MIN_FLOOR_KEY] / [MIN_FLOORS_KEY]) are coerced to a non-negative
 * finite floor or a [JSONArray] of such floors; any other key is passed through after being
 * coerced to a JSON-safe value (numbers, strings, booleans, and nested lists/maps built from
 * these). Invalid input is dropped with a logger warning.
 */
internal fun coercePubBidRequestExtra(
    key: String,
    value: Any,
    logger: CloudXLogger,
): Any? = when (key) {
    // A negative, NaN, infinite or unparsable floor yields null. The warning logs the value as it
    // was received.
    MIN_FLOOR_KEY -> coerceFloor(value).also {
        if (it == null) logger.w("Dropped invalid $MIN_FLOOR_KEY value: $value")
    }

    // The array is built only if every element is a valid floor. For example, [1, "2.5"] becomes
    // [1.0, 2.5], while [1, -2] is dropped whole.
    MIN_FLOORS_KEY -> coerceFloors(value)?.let { JSONArray(it) }.also {
        if (it == null) logger.w("Dropped invalid $MIN_FLOORS_KEY value: $value")
    }

    else -> coerceJsonValue(value, "local_extra_parameters.$key", logger)
}

/**
 * Builds a JSON object from the extras, or null if there are none.
 */
internal fun toPubBidRequestExtrasJson(extras: Map<String, Any>): JSONObject? {
    // An empty map gives null, not an empty object. Values are put unchanged, with no coercion at
    // this point.
    if (extras.isEmpty()) return null
    val obj = JSONObject()
    for ((key, value) in extras) {
        obj.put(key, value)
    }
    return obj
}

/**
 * Coerces an arbitrary caller-supplied value into a strict JSON value, dropping anything that
 * isn't representable (NaN/Infinity, unsupported types).
 *
 * Containers are coerced recursively: maps become [JSONObject] with unsupported entries dropped,
 * lists and arrays become [JSONArray] and are dropped whole if any element is unsupported. Empty
 * results are dropped as well.
 *
 * Returns the coerced value, or null if [v] is unsupported. [path] is used only to make the
 * logger warnings legible (e.g. `ext.foo[2].bar`).
 */
private fun coerceJsonValue(v: Any?, path: String, logger: CloudXLogger): Any? = when (v) {
    null -> null
    // Non-finite values can't be represented in JSON. Checked before Number since Double/Float
    // are themselves Numbers.
    is Double -> if (v.isFinite()) v else {
        logger.w("Dropped $path: non-finite Double ($v) not permitted in JSON")
        null
    }

    is Float -> if (v.isFinite()) v else {
        logger.w("Dropped $path: non-finite Float ($v) not permitted in JSON")
        null
    }

    is String, is Number -> v
    is Boolean -> v
    is Map<*, *> -> coerceJsonObject(v, path, logger)
    is Iterable<*> -> coerceJsonArray(v, path, logger)
    is Array<*> -> coerceJsonArray(v.asList(), path, logger)
    is DoubleArray -> coerceJsonArray(v.toList(), path, logger)
    is FloatArray -> coerceJsonArray(v.toList(), path, logger)
    is IntArray -> coerceJsonArray(v.toList(), path, logger)
    is LongArray -> coerceJsonArray(v.toList(), path, logger)
    else -> {
        logger.w("Dropped $path of unsupported type ${v.javaClass.simpleName}")
        null
    }
}

private fun coerceJsonObject(v: Map<*, *>, path: String, logger: CloudXLogger): JSONObject? {
    val out = JSONObject()
    for ((k, item) in v) {
        // A non-string key drops only that entry, and the rest of the map is kept.
        val key = k as? String
        if (key == null) {
            logger.w("Dropped $path entry with non-string key: $k")
            continue
        }
        coerceJsonValue(item, "$path.$key", logger)?.let { out.put(key, it) }
    }
    // A map whose entries were all dropped is itself unsupported. Inside a list, this then
    // discards the whole list.
    return if (out.length() == 0) null else out
}

private fun coerceJsonArray(v: Iterable<*>, path: String, logger: CloudXLogger): JSONArray? {
    val out = JSONArray()
    v.forEachIndexed { i, item ->
        val coerced = coerceJsonValue(item, "$path[$i]", logger)
        // Unlike a map, a single bad element discards the entire array, and any enclosing list as
        // well.
        if (coerced == null) {
            logger.w("Discarding $path: element at index $i is unsupported")
            return null
        }
        out.put(coerced)
    }
    return if (out.length() == 0) null else out
}

/**
 * Strings are trimmed before parsing, so " 0.5 " gives 0.5. Zero is accepted, but negatives are
 * not.
 */
private fun coerceFloor(value: Any?): Double? = when (value) {
    is Number -> value.toDouble().takeIf(Double::isFinite)
    is String -> value.trim().toDoubleOrNull()?.takeIf(Double::isFinite)
    else -> null
}?.takeIf { it >= 0 }

private fun coerceFloors(value: Any): List<Double>? {
    // A string must hold JSON array text such as "[0.1, 2]". Malformed text gives null through
    // runCatching instead of throwing.
    val rawFloors = when (value) {
        is Iterable<*> -> value.toList()
        is Array<*> -> value.toList()
        is DoubleArray -> value.toList()
        is FloatArray -> value.toList()
        is IntArray -> value.toList()
        is LongArray -> value.toList()
        is String -> value.trim()
            .takeIf(String::isNotEmpty)
            ?.let { s -> runCatching { JSONArray(s).let { arr -> List(arr.length()) { arr.get(it) } } }.getOrNull() }

        else -> null
    }
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    // A single invalid element invalidates the whole list.
    return rawFloors
        .map { coerceFloor(it) ?: return null }
}
