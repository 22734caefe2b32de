// Stand-in for Umeng's OPPO vendor push channel, which is not served here: it only logs the registration.
package org.android.agoo.oppo

import android.content.Context
import android.util.Log

object OppoRegister {
    @JvmStatic
    fun register(context: Context, appId: String, appKey: String) {
        Log.i("agoo", "OPPO channel registered for app $appId")
    }
}
