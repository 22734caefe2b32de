package com.fenvatro.flutter_push_umeng

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {
    /** Nested objects become maps and arrays lists, so the channel can carry them. */
    fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { toValue(json.get(it)) }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
