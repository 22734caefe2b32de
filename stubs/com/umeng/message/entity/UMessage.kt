// Stand-in for the push message of Umeng's push SDK, read from the JSON that a push carries.
package com.umeng.message.entity

import org.json.JSONObject

class UMessage(val raw: JSONObject) {
    private val body = raw.optJSONObject("body") ?: JSONObject()
    val msg_id: String = raw.optString("msg_id")
    val title: String = body.optString("title")
    val ticker: String = body.optString("ticker")
    val text: String = body.optString("text")
    val builder_id: Int = body.optInt("builder_id")
    val sound: String = body.optString("sound")
    val custom: String = body.optString("custom")
}
