// Stand-in for the agoo registration of Umeng's push SDK.
package com.taobao.agoo

import android.content.Context

import com.taobao.accs.ACCSClient

object TaobaoRegister {
    @JvmStatic
    fun setAccsConfigTag(context: Context, tag: String) {
        require(ACCSClient.configs.containsKey(tag)) { "no ACCS config with tag $tag" }
    }
}
