// Stand-in for Umeng's common SDK utilities.
package com.umeng.commonsdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object UMUtils {
    /** True when this process is the app's main one, named as its package. */
    @JvmStatic
    fun isMainProgress(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val process = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
        return process == null || process.processName == context.packageName
    }
}
