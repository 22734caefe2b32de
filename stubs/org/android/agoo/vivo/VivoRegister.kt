// Stand-in for Umeng's Vivo vendor push channel, which is not served here: it only logs the registration.
package org.android.agoo.vivo

import android.content.Context
import android.util.Log

object VivoRegister {
    @JvmStatic
    fun register(context: Context) {
        Log.i("agoo", "Vivo channel registered")
    }
}
