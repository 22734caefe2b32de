// Stand-in for Umeng's common SDK configuration (the real SDK fails to load under Robolectric): it
// keeps the app key and push secret that registration needs.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    var appKey: String? = null
        private set
    var pushSecret: String? = null
        private set
    private var logEnabled = false

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        this.appKey = appKey
    }

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String, deviceType: Int, pushSecret: String?) {
        this.appKey = appKey
        this.pushSecret = pushSecret
        if (logEnabled) Log.i("UMConfigure", "init $appKey on channel $channel")
    }
}
