/*
 * Checks that preInit fetches a device token only when the current process is not the main one.
 * First the stub isMainProgress sees the main process and the token stays empty. Then this pid is
 * named as the package's ":channel" process and the token becomes the agent's registration id.
 */
package com.fenvatro.flutter_push_umeng

import android.app.ActivityManager
import android.os.Process

import com.umeng.message.PushAgent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs in a JVM of its own (surefire's reuseForks), with the plug-in not yet initialised. */
@RunWith(RobolectricTestRunner::class)
class PreInitTest {
    @Test
    fun preInitRunsInitOnlyOutsideTheMainProcess() {
        val app = RuntimeEnvironment.getApplication()
        FlutterPushUmengPlugin.preInit(app, "key", "secret")
        assertEquals("", FlutterPushUmengPlugin.mDeviceToken)
        // The name differs from the package name, so the stub isMainProgress returns false for
        // this pid.
        val pushProcess = ActivityManager.RunningAppProcessInfo("${app.packageName}:channel", Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(pushProcess))
        FlutterPushUmengPlugin.preInit(app, "key", "secret")
        assertNotEquals("", FlutterPushUmengPlugin.mDeviceToken)
        assertEquals(PushAgent.getInstance(app).registrationId, FlutterPushUmengPlugin.mDeviceToken)
    }
}
