/*
 * Turns the mediator and load-plan sections of a JSON config object into Config values, checking
 * them as it goes. parseMediators reads the top-level mediators list. Its result, where null marks
 * an invalid list, is passed to parseLoadPlan, which checks every mediator named in the plan
 * against it. The private helpers throw InvalidMediatorConfigException when a check fails. Each
 * public function catches the failure, logs it and returns null, so the whole section is dropped
 * instead of kept in part. Error messages carry a dotted path such as
 * loadPlan.groups[1].mediators[0].
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONArray
import org.json.JSONObject

private const val COMPONENT = "MediatorConfigParser"
private const val FIELD_MEDIATOR_NAME = "mediatorName"
private const val FIELD_MEDIATOR_DISPLAY_NAME = "mediatorDisplayName"
private const val FIELD_MEDIATORS = "mediators"
private const val FIELD_INIT_DATA = "initData"
private const val FIELD_HARD_INIT_TIMEOUT_MS = "hardInitTimeoutMs"
private const val FIELD_LOAD_PLAN = "loadPlan"
private const val FIELD_GROUPS = "groups"
private const val FIELD_POST_BID = "postBid"
private const val FIELD_AD_UNIT_DATA = "adUnitData"
private const val FIELD_TIMEOUT_MS = "timeoutMs"
private const val APPLOVIN_MEDIATOR_NAME = "applovin"
/**
 * A lowercase letter first, then only lowercase letters or digits: "admob2" passes, while "AdMob",
 * "2ads" and "ad_mob" fail.
 */
private val MEDIATOR_NAME_PATTERN = Regex("^[a-z][a-z0-9]*$")

/**
 * Returns an empty list when the key is absent or JSON null, but null when anything inside is
 * invalid, so callers can tell no mediators from a broken mediator list.
 */
internal fun JSONObject.parseMediators(): List<Config.Mediator>? {
    if (!has(FIELD_MEDIATORS) || isNull(FIELD_MEDIATORS)) {
        return emptyList()
    }

    return try {
        val mediatorsArray = requireArray(FIELD_MEDIATORS)
        val mediators = mutableListOf<Config.Mediator>()
        for (index in 0 until mediatorsArray.length()) {
            val mediatorJson = mediatorsArray.requireObject(index, FIELD_MEDIATORS)
            val mediatorName = mediatorJson.requireMediatorName("$FIELD_MEDIATORS[$index]")
            // Names must be unique, and a repeated name rejects the whole list, not just the later
            // entry.
            if (mediators.any { it.mediatorName == mediatorName }) {
                throw InvalidMediatorConfigException("duplicate mediator '$mediatorName'")
            }
            mediators += Config.Mediator(
                mediatorName = mediatorName,
                initData = mediatorJson.optionalObject(FIELD_INIT_DATA).toBundle(),
                hardInitTimeoutMs = mediatorJson.optionalPositiveLong(
                    FIELD_HARD_INIT_TIMEOUT_MS,
                    "$FIELD_MEDIATORS[$index]"
                ),
            )
        }
        if (mediators.isNotEmpty()) {
            CXLogger.d(COMPONENT, "Parsed mediators: ${mediators.joinToString { it.mediatorName }}")
        }
        mediators
    } catch (e: Exception) {
        CXLogger.e(
            COMPONENT,
            "Ignoring mediator configuration: ${e.message ?: e.javaClass.simpleName}",
        )
        null
    }
}

/**
 * Returns null both when loadPlan is absent and when it fails a check; only the failure is logged.
 */
internal fun JSONObject.parseLoadPlan(
    adUnitId: String,
    mediators: List<Config.Mediator>?,
): Config.LoadPlan? {
    if (!has(FIELD_LOAD_PLAN) || isNull(FIELD_LOAD_PLAN)) {
        return null
    }

    return try {
        // A null list means the top-level section was rejected, so no mediator reference in the
        // plan could be checked.
        if (mediators == null) {
            throw InvalidMediatorConfigException("top-level mediator configuration is invalid")
        }
        val planJson = requireObject(FIELD_LOAD_PLAN)
        val groupsArray =
            planJson.requireArray(FIELD_GROUPS, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
        // An empty groups array is rejected instead of giving a plan with nothing to try.
        if (groupsArray.length() == 0) {
            throw InvalidMediatorConfigException("$FIELD_LOAD_PLAN.$FIELD_GROUPS is empty")
        }

        val groups = mutableListOf<Config.LoadGroup>()
        for (groupIndex in 0 until groupsArray.length()) {
            val groupPath = "$FIELD_LOAD_PLAN.$FIELD_GROUPS[$groupIndex]"
            val groupJson =
                groupsArray.requireObject(groupIndex, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
            val mediatorsArray =
                groupJson.requireArray(FIELD_MEDIATORS, "$groupPath.$FIELD_MEDIATORS")
            if (mediatorsArray.length() == 0) {
                throw InvalidMediatorConfigException("$groupPath.$FIELD_MEDIATORS is empty")
            }
            val groupMediators = mutableListOf<Config.LoadGroupMediator>()
            for (mediatorIndex in 0 until mediatorsArray.length()) {
                val mediatorPath = "$groupPath.$FIELD_MEDIATORS[$mediatorIndex]"
                val entryJson =
                    mediatorsArray.requireObject(
                        mediatorIndex,
                        "$groupPath.$FIELD_MEDIATORS",
                    )
                // Each entry must name a mediator declared in the top-level list.
                val entry = parseLoadPlanMediatorEntry(entryJson, mediatorPath, mediators)
                groupMediators += Config.LoadGroupMediator(
                    mediatorName = entry.mediatorName,
                    mediatorDisplayName = entry.mediatorDisplayName,
                    mediatorExtras = entry.mediatorExtras,
                    timeoutMs = entry.timeoutMs,
                )
            }
            groups += Config.LoadGroup(mediators = groupMediators)
        }

        val postBid = if (planJson.has(FIELD_POST_BID) && !planJson.isNull(FIELD_POST_BID)) {
            val entry = parseLoadPlanMediatorEntry(
                planJson.requireObject(FIELD_POST_BID),
                "$FIELD_LOAD_PLAN.$FIELD_POST_BID",
                mediators,
            )
            // postBid accepts only the applovin mediator, and that mediator must also be declared
            // at the top level.
            if (entry.mediatorName != APPLOVIN_MEDIATOR_NAME) {
                throw InvalidMediatorConfigException(
                    "$FIELD_LOAD_PLAN.$FIELD_POST_BID must reference '$APPLOVIN_MEDIATOR_NAME'"
                )
            }
            Config.PostBid(
                mediatorName = entry.mediatorName,
                mediatorDisplayName = entry.mediatorDisplayName,
                mediatorExtras = entry.mediatorExtras,
                timeoutMs = entry.timeoutMs,
            )
        } else {
            null
        }

        val loadPlan = Config.LoadPlan(groups = groups, postBid = postBid)
        // Counts every entry across all groups: groups of sizes 2 and 1 log attempts=3; postBid is
        // not counted.
        val attemptCount = loadPlan.groups.sumOf { it.mediators.size }
        CXLogger.d(
            COMPONENT,
            "Parsed load plan for ad unit '$adUnitId': groups=${loadPlan.groups.size}, attempts=$attemptCount, postBid=${loadPlan.postBid?.mediatorName ?: "none"}",
        )
        loadPlan
    } catch (e: Exception) {
        CXLogger.e(
            COMPONENT,
            "Ignoring loadPlan for ad unit '$adUnitId': ${e.message ?: e.javaClass.simpleName}",
        )
        null
    }
}

/**
 * The name is checked and looked up first, so an undefined mediator is reported before a missing
 * display name.
 */
private fun parseLoadPlanMediatorEntry(
    json: JSONObject,
    path: String,
    mediators: List<Config.Mediator>,
): ParsedMediatorEntry {
    val mediatorName = json.requireMediatorName(path)
    if (mediators.none { it.mediatorName == mediatorName }) {
        throw InvalidMediatorConfigException("$path references undefined mediator '$mediatorName'")
    }
    return ParsedMediatorEntry(
        mediatorName = mediatorName,
        mediatorDisplayName = json.requireMediatorDisplayName(path),
        mediatorExtras = json.optionalObject(FIELD_AD_UNIT_DATA).toBundle(),
        timeoutMs = json.optionalPositiveLong(FIELD_TIMEOUT_MS, path),
    )
}

/**
 * optJSONArray returns null for a missing key and for a non-array value, so both give the same
 * error.
 */
private fun JSONObject.requireArray(key: String, path: String = key): JSONArray {
    return optJSONArray(key) ?: throw InvalidMediatorConfigException("$path must be an array")
}

private fun JSONObject.requireObject(key: String): JSONObject {
    return optJSONObject(key)
        ?: throw InvalidMediatorConfigException("$key must be an object")
}

private fun JSONArray.requireObject(index: Int, path: String): JSONObject {
    return optJSONObject(index)
        ?: throw InvalidMediatorConfigException("$path[$index] must be an object")
}

private fun JSONObject.requireMediatorName(path: String): String {
    // as? String rejects numbers and booleans instead of turning them into text.
    val mediatorName = opt(FIELD_MEDIATOR_NAME) as? String
        ?: throw InvalidMediatorConfigException("$path.$FIELD_MEDIATOR_NAME must be a string")
    if (!MEDIATOR_NAME_PATTERN.matches(mediatorName)) {
        throw InvalidMediatorConfigException(
            "$path.$FIELD_MEDIATOR_NAME must be a lowercase package-safe identifier"
        )
    }
    return mediatorName
}

private fun JSONObject.requireMediatorDisplayName(path: String): String {
    return opt(FIELD_MEDIATOR_DISPLAY_NAME) as? String
        ?: throw InvalidMediatorConfigException(
            "$path.$FIELD_MEDIATOR_DISPLAY_NAME must be a string"
        )
}

/**
 * An absent key or JSON null gives an empty object, so toBundle always receives an object; any
 * other non-object value throws.
 */
private fun JSONObject.optionalObject(key: String): JSONObject {
    if (!has(key) || isNull(key)) {
        return JSONObject()
    }
    return optJSONObject(key) ?: throw InvalidMediatorConfigException("$key must be an object or null")
}

private fun JSONObject.optionalPositiveLong(key: String, path: String): Long? {
    if (!has(key) || isNull(key)) {
        return null
    }
    // Only Int or Long values pass; a decimal such as 1500.5 or a quoted "1500" is rejected.
    val value = when (val raw = opt(key)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> throw InvalidMediatorConfigException("$path.$key must be an integer or null")
    }
    // Zero is rejected too: 0 throws, and 1 is the smallest accepted value.
    if (value <= 0) {
        throw InvalidMediatorConfigException("$path.$key must be positive")
    }
    return value
}
