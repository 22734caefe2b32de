// Stand-in for Umeng's Meizu vendor push channel, which is not served here: it only logs the registration.
package org.android.agoo.mezu

import android.content.Context
import android.util.Log

object MeizuRegister {
    @JvmStatic
    fun register(context: Context, appId: String, appKey: String) {
        Log.i("agoo", "Meizu channel registered for app $appId")
    }
}
