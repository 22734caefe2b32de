// Stand-in for the ACCS connection client of Umeng's push SDK: it keeps each config under its tag.
package com.taobao.accs

import android.content.Context

object ACCSClient {
    val configs = HashMap<String, AccsClientConfig>()

    @JvmStatic
    fun init(context: Context, config: AccsClientConfig) {
        configs[config.tag] = config
    }
}

class AccsClientConfig(val appKey: String, val appSecret: String, val tag: String) {
    class Builder {
        private var appKey = ""
        private var appSecret = ""
        private var tag = ""

        fun setAppKey(appKey: String) = apply { this.appKey = appKey }

        fun setAppSecret(appSecret: String) = apply { this.appSecret = appSecret }

        fun setTag(tag: String) = apply { this.tag = tag }

        fun build() = AccsClientConfig(appKey, appSecret, tag)
    }
}
