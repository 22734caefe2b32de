// Stand-in for Umeng's Huawei vendor push channel, which is not served here: it only logs the registration.
package org.android.agoo.huawei

import android.content.Context
import android.util.Log

object HuaWeiRegister {
    @JvmStatic
    fun register(context: Context) {
        Log.i("agoo", "Huawei channel registered")
    }
}
