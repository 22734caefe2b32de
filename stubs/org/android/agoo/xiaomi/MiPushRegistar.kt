// Stand-in for Umeng's Xiaomi vendor push channel, which is not served here: it only logs the registration.
package org.android.agoo.xiaomi

import android.content.Context
import android.util.Log

object MiPushRegistar {
    @JvmStatic
    fun register(context: Context, appId: String, appKey: String) {
        Log.i("agoo", "Xiaomi channel registered for app $appId")
    }
}
